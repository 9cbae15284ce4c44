package opencard.core.util;

/**
 * Stand-in for the OpenCard Framework's configuration provider: SmartCard.start() instantiates the
 * class named by the system property OpenCard.loaderClassName and calls loadProperties().
 */
public interface OpenCardConfigurationProvider {
	public void loadProperties() throws OpenCardPropertyLoadingException;
}
