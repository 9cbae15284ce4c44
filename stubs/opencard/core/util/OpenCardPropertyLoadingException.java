package opencard.core.util;

/**
 * Stand-in for the OpenCard Framework's exception of a configuration provider.
 */
public class OpenCardPropertyLoadingException extends Exception {
}
