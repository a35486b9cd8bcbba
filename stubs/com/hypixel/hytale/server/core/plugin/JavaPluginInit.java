// Stand-in for the Hytale server: what the host hands a plug-in it creates.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(Path dataDirectory) {
}
