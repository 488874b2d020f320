package app.optional.im;

/**
 * The IM module's API object registered with the host's React Native bridge.
 */
public class RnApiImpl {
}
