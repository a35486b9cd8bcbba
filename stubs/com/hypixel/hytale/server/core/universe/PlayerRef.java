// Stand-in for the Hytale server: a connected player; messages to it go to the console.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;
import java.util.UUID;

public class PlayerRef {
    private final UUID uuid;
    private final PrintStream console;

    public PlayerRef(UUID uuid, PrintStream console) {
        this.uuid = uuid;
        this.console = console;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void sendMessage(Message message) {
        console.println(message.text());
    }
}
