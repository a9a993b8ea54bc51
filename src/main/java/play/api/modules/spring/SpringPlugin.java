/*
 * Builds one Spring context from an XML file on the application's classpath and keeps it in a
 * static field that the static accessor returns. Injector construction calls ensureStart, which
 * reuses a context that is already set. Otherwise it resolves the file from
 * play.spring.context-path or the default name and reads bean definitions with the configured
 * namespace setting. It can optionally expose every Play config value as placeholder properties,
 * then refreshes the context under the application classloader. A stop hook closes the context and
 * clears the field, so a later start builds a fresh one.
 */
package play.api.modules.spring;

import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.xml.sax.InputSource;

import play.Application;
import play.Logger;
import play.inject.ApplicationLifecycle;

@Singleton
public class SpringPlugin {

    public static final String PLAY_SPRING_ADD_PLAY_PROPERTIES = "play.spring.add-play-properties";
    public static final String PLAY_SPRING_NAMESPACE_AWARE = "play.spring.namespace-aware";
    public static final String PLAY_SPRING_CONTEXT_PATH = "play.spring.context-path";
    public static final boolean NAMESPACE_AWARE_DEFAULT = true;
    public static final boolean ADD_PLAY_PROPERTIES_DEFAULT = false;

    public static final String DEFAULT_CONTEXT_NAME = "application-context.xml";

    /**
     * Shared by all instances and written only under the class lock. It stays null until a refresh
     * succeeds and becomes null again when the stop hook runs.
     */
    private static GenericApplicationContext applicationContext = null;

    /**
     * Throws instead of returning null, so callers before start or after stop get a
     * SpringException.
     */
    public static GenericApplicationContext applicationContext() {
        if (applicationContext == null) {
            throw SpringException.notStarted();
        }
        return applicationContext;
    }

    private static final Logger.ALogger logger = Logger.of(SpringPlugin.class);

    @Inject
    public SpringPlugin(Application app, ApplicationLifecycle lifecycle) {
        ensureStart(app, lifecycle);
    }

    static synchronized boolean isStarted() {
        return applicationContext != null;
    }

    /**
     * Synchronized on the class so two constructions cannot both build a context; the second finds
     * the field set and only logs a warning.
     */
    static synchronized void ensureStart(Application app, ApplicationLifecycle lifecycle) {
        if (applicationContext != null) {
            logger.warn("there is an application context, reusing it");
        } else {
            logger.info("start spring plugin for application {}", app);
            URL url;
            if (app.config().hasPath(PLAY_SPRING_CONTEXT_PATH)) {
                String ctxPath = app.config().getString(PLAY_SPRING_CONTEXT_PATH);
                logger.debug("using configured context {}", ctxPath);
                url = app.classloader().getResource(ctxPath);
            } else {
                logger.debug("using default context {}", DEFAULT_CONTEXT_NAME);
                url = app.classloader().getResource(DEFAULT_CONTEXT_NAME);
            }
            logger.debug("context url : {}", url);
            // getResource returns null for an unknown name, so a wrong configured path fails here
            // just as a missing default file does.
            if (url == null) throw new SpringException("No application context found, please define " + PLAY_SPRING_CONTEXT_PATH + " to point to a file in your classpath");
            else {
                try {
                    logger.debug("starting Spring application context");
                    GenericApplicationContext context = new GenericApplicationContext();
                    context.setClassLoader(app.classloader());
                    XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(context);
                    // Without the setting, namespace awareness is on.
                    if (app.config().hasPath(PLAY_SPRING_NAMESPACE_AWARE)) {
                        xmlReader.setNamespaceAware(app.config().getBoolean(PLAY_SPRING_NAMESPACE_AWARE));
                    } else {
                        xmlReader.setNamespaceAware(NAMESPACE_AWARE_DEFAULT);
                    }
                    // Validation is turned off explicitly instead of letting the mode be auto-detected.
                    xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);

                    // Play properties are only added when the setting is present and true.
                    boolean addPlayProperties = ADD_PLAY_PROPERTIES_DEFAULT;
                    if (app.config().hasPath(PLAY_SPRING_ADD_PLAY_PROPERTIES)) {
                        addPlayProperties = app.config().getBoolean(PLAY_SPRING_ADD_PLAY_PROPERTIES);
                    }

                    if (addPlayProperties) {
                        logger.debug("adding PropertyPlaceholderConfigurer with Play properties");
                        PropertyPlaceholderConfigurer configurer = new PropertyPlaceholderConfigurer();
                        Properties props = new Properties();
                        // Each config entry becomes one property keyed by its full dotted path,
                        // and the unwrapped value goes through String.valueOf, so a number 5
                        // becomes "5".
                        for (Map.Entry<String, ConfigValue> e : app.config().entrySet()) {
                            props.setProperty(e.getKey(), String.valueOf(e.getValue().unwrapped()));
                        }
                        configurer.setProperties(props);
                        // Registered before refresh so placeholders in bean definitions are
                        // replaced while the context refreshes.
                        context.addBeanFactoryPostProcessor(configurer);
                    } else {
                        logger.debug("PropertyPlaceholderConfigurer with Play properties NOT added");
                    }
                    InputStream is = url.openStream();
                    try {
                        xmlReader.loadBeanDefinitions(new InputSource(is));
                        logger.debug("swapping current classloader and application classloader");
                        // Code that loads classes through the thread context loader during refresh
                        // then sees application classes. The finally block restores the caller's
                        // loader even when refresh throws.
                        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
                        Thread.currentThread().setContextClassLoader(app.classloader());
                        try {
                            context.refresh();
                            // Assigned only after refresh succeeds, so a failed refresh leaves the
                            // plugin not started.
                            applicationContext = context;
                        } finally {
                            logger.debug("restoring original classloader");
                            Thread.currentThread().setContextClassLoader(originalClassLoader);
                        }
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    logger.error("Can't load spring config file", e);
                    throw new SpringException("could not load the spring config file", e);
                }
            }
            // Registered only when this call built a new context. It closes that context and nulls
            // the field so the next start builds a new one.
            lifecycle.addStopHook(() -> {
                if (applicationContext != null) {
                    logger.debug("clearing spring context");
                    applicationContext.close();
                    applicationContext = null;
                } else {
                    logger.debug("tried to clear non existent application context");
                }
                // Closing happens synchronously, so an already completed future is returned.
                return CompletableFuture.completedFuture(null);
            });
        }
    }
}
