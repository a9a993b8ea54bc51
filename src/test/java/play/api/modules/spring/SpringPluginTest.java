/*
 * Tests the Spring integration by building Guice-backed Play applications with chosen settings,
 * asking each one for SpringComponent, and checking bean lookups and the static context that
 * SpringPlugin shares. Every application built through start is recorded in running, so the After
 * hook stops any that a test leaves behind and the context is closed before the next test. Tests
 * that need a second application stop the first one themselves.
 */
package play.api.modules.spring;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import play.Application;
import play.inject.guice.GuiceApplicationBuilder;

public class SpringPluginTest {

    private final List<Application> running = new ArrayList<>();

    /**
     * Settings come in key/value pairs, so start("a", 1, "b", 2) calls configure twice. An odd
     * count throws at settings[i + 1].
     */
    private Application start(Object... settings) {
        GuiceApplicationBuilder builder = new GuiceApplicationBuilder();
        for (int i = 0; i < settings.length; i += 2) {
            builder = builder.configure((String) settings[i], settings[i + 1]);
        }
        Application app = builder.build();
        running.add(app);
        return app;
    }

    /**
     * The tests expect a missing context file or a failing bean to throw here, when the component
     * is requested, rather than in start.
     */
    private static SpringComponent spring(Application app) {
        return app.injector().instanceOf(SpringComponent.class);
    }

    /**
     * Removing the app first keeps stopAll from stopping it a second time.
     */
    private void stop(Application app) {
        running.remove(app);
        play.api.Play.stop(app.asScala());
    }

    @After
    public void stopAll() {
        // Iterating over a copy is needed because stop removes from running, and changing the live
        // list during the loop would throw ConcurrentModificationException.
        for (Application app : new ArrayList<>(running)) {
            stop(app);
        }
    }

    @Test
    public void looksUpBeansOfTheDefaultContextByNameAndType() {
        SpringComponent spring = spring(start());
        assertEquals("hello", spring.getBean("greeting"));
        assertEquals(1000L, spring.getBeanOfType(Date.class).getTime());
        assertEquals("hello", spring.getBeansOfType(String.class).get("greeting"));
        // A type with no matching bean gives null, not an exception.
        assertNull(spring.getBeanOfType(Thread.class));
    }

    @Test
    public void readsTheFileNamedByContextPath() {
        SpringComponent spring = spring(start(SpringPlugin.PLAY_SPRING_CONTEXT_PATH, "other-context.xml"));
        Map<String, StringBuilder> beans = spring.getBeansOfType(StringBuilder.class);
        assertEquals("other", beans.get("other").toString());
        assertNull(spring.getBeanOfType(Date.class));
    }

    @Test
    public void failsWhenTheContextFileIsMissingOrABeanFailsAndKeepsNoContext() {
        Application app = start(SpringPlugin.PLAY_SPRING_CONTEXT_PATH, "missing.xml");
        try {
            spring(app);
            fail("SpringComponent was built without a context file");
        } catch (RuntimeException e) {
            // The injector may wrap the SpringException, so the loop walks the cause chain to find
            // it.
            Throwable cause = e;
            while (cause != null && !(cause instanceof SpringException)) {
                cause = cause.getCause();
            }
            assertNotNull("no SpringException in " + e, cause);
            assertTrue(cause.getMessage().contains(SpringPlugin.PLAY_SPRING_CONTEXT_PATH));
        }
        try {
            spring(start(SpringPlugin.PLAY_SPRING_CONTEXT_PATH, "bad-context.xml"));
            fail("SpringComponent was built although a bean failed");
        } catch (RuntimeException expected) {
        }
        // After both failures no context is kept, and a later default start still builds one.
        assertFalse(SpringPlugin.isStarted());
        assertEquals("hello", spring(start()).getBean("greeting"));
    }

    @Test
    public void namespaceAwareReadsThePNamespaceUnlessTurnedOff() {
        Application app = start();
        assertEquals(1000L, spring(app).getBeanOfType(Date.class).getTime());
        stop(app);
        app = start(SpringPlugin.PLAY_SPRING_NAMESPACE_AWARE, false);
        // With namespace awareness off, the Date is not built with 1000.
        assertNotEquals(1000L, spring(app).getBeanOfType(Date.class).getTime());
    }

    @Test
    public void addPlayPropertiesFillsPlaceholdersOnlyWhenSet() {
        Application app = start(SpringPlugin.PLAY_SPRING_ADD_PLAY_PROPERTIES, true, "demo.value", "abc");
        assertEquals("abc", spring(app).getBean("demo"));
        stop(app);
        // Without the flag, the placeholder reaches the bean as literal text.
        assertEquals("${demo.value}", spring(start("demo.value", "abc")).getBean("demo"));
    }

    @Test
    public void stopClosesTheContextAndANewAppStartsAFreshOne() {
        Application app = start();
        spring(app);
        ApplicationContext first = SpringPlugin.applicationContext();
        stop(app);
        try {
            SpringPlugin.applicationContext();
            fail("the context is still there after the stop");
        } catch (SpringException expected) {
        }
        assertEquals("hello", spring(start()).getBean("greeting"));
        // The restarted application gets a new context, not the closed one.
        assertNotSame(first, SpringPlugin.applicationContext());
    }

    @Test
    public void aSecondAppReusesTheContextAndLeavesItsCloseToTheFirst() {
        Application first = start();
        spring(first);
        ApplicationContext context = SpringPlugin.applicationContext();
        Application second = start(SpringPlugin.PLAY_SPRING_CONTEXT_PATH, "other-context.xml");
        // The second application's context path is ignored because a context is already started,
        // so the default bean is still found.
        assertEquals("hello", spring(second).getBean("greeting"));
        stop(second);
        // Stopping the second application leaves the shared context open; only stopping the first
        // one closes it.
        assertSame(context, SpringPlugin.applicationContext());
        stop(first);
        assertFalse(SpringPlugin.isStarted());
    }
}
