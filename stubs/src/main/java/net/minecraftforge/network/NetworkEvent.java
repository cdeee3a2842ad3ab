// Stand-in for Forge's NetworkEvent, holding the context that a message handler receives.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final List<Runnable> work = new ArrayList<>();

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** Queued for the server thread, which runs it once the handler has returned. */
        public void enqueueWork(Runnable task) {
            work.add(task);
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Nothing here reads the flag: every packet reaches its handler. */
        public void setPacketHandled(boolean handled) {
        }

        /** Host only: the server thread's turn to run the queued work. */
        public void runWork() {
            work.forEach(Runnable::run);
        }
    }
}
