// Stand-in for Vivecraft's VRState: whether VR runs, set by the host.
package org.vivecraft.client_vr;

public final class VRState {
    public static boolean VR_RUNNING;

    private VRState() {
    }
}
