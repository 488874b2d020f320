package app.optional.im;

/**
 * The config handler the module hands the core: it keeps every default.
 */
public class DefaultConfigHandler {
}
