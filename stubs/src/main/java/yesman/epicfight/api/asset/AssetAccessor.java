// Stand-in for Epic Fight's AssetAccessor: hands out the asset it points to.
package yesman.epicfight.api.asset;

@FunctionalInterface
public interface AssetAccessor<T> {
    T get();
}
