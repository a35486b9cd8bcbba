// Stand-in for the Hytale server: the context of one command call; the plug-in reads nothing from it.
package com.hypixel.hytale.server.core.command.system;

public class CommandContext {
}
