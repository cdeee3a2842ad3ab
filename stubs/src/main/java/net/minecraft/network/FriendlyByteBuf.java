// Stand-in for Minecraft's FriendlyByteBuf, over a Netty buffer as Minecraft's is.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Unlike Minecraft's, this does not extend Netty's ByteBuf.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public float readFloat() {
        return source.readFloat();
    }
}
