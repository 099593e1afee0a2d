package plugin

/**
 * An app-specific plugin; an app flavour may provide one through `LayerProvider.getPlugin()`.
 */
interface Plugin
