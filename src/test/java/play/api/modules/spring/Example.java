package play.api.modules.spring;

import play.Application;
import play.inject.guice.GuiceApplicationBuilder;

/**
 * Does the Play host's part: builds an application, which loads its settings as Play does (so
 * -Dplay.spring.context-path=... works), takes SpringComponent from it, prints the beans named as
 * arguments and then all beans, and stops the application, which closes the Spring context.
 */
public class Example {

    public static void main(String[] args) {
        Application app = new GuiceApplicationBuilder().build();
        try {
            SpringComponent spring = app.injector().instanceOf(SpringComponent.class);
            for (String name : args) {
                System.out.println(name + " = " + spring.getBean(name));
            }
            System.out.println(spring.getBeansOfType(Object.class));
        } finally {
            play.api.Play.stop(app.asScala());
        }
    }
}
