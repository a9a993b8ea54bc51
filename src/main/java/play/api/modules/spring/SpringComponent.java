/*
 * Looks up beans by name or by type in the Spring context that SpringPlugin holds statically; each
 * call reads that context afresh, so lookups fail with a SpringException before it is started or
 * after it is stopped.
 */
package play.api.modules.spring;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.springframework.context.ApplicationContext;

@Singleton
public class SpringComponent {

    /**
     * Requiring the plugin makes the injector build it, and so start the context, before this
     * component exists.
     */
    @Inject
    public SpringComponent(SpringPlugin plugin) {
    }

    private static ApplicationContext getApplicationContext() {
        return SpringPlugin.applicationContext();
    }

    public Object getBean(String name) {
        return getApplicationContext().getBean(name);
    }

    /**
     * Returns the first bean in the map's iteration order, or null when no bean has the type.
     */
    public <T> T getBeanOfType(Class<T> type) {
        Map<String, T> beans = getBeansOfType(type);
        for (Map.Entry<String, T> e : beans.entrySet()) {
            return e.getValue();
        }
        return null;
    }

    public <T> Map<String, T> getBeansOfType(Class<T> type) {
        return getApplicationContext().getBeansOfType(type);
    }
}
