/*
 * Exercises the TranslateHandler bean, which fills text fields from coded fields marked with a
 * scheme annotation. It follows nested objects, lists, maps and arrays. The first argument is type
 * text, checked against the classes it names before the object is touched. A second test registers
 * an application scheme handler for its own annotation. It checks that this bean stands in for the
 * default one and that its map supplies the texts.
 */
package shz.spring.translate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class TranslateHandlerTest {

    /**
     * Each marked field pairs with a text field. When no refField is given, the target is the
     * field name plus Text, as the sex and vip assertions show.
     */
    static class Person {
        @DefaultScheme(DefaultTranslateEnum.SEX)
        Integer         sex;
        String          sexText;
        /**
         * With cmp fixed at 1 by the constructor, this gives 大于 in cmpName.
         */
        @DefaultScheme(value = DefaultTranslateEnum.CMP, refField = "cmpName")
        Integer         cmp;
        String          cmpName;
        /**
         * true fills 是 and false fills 否.
         */
        @IsOrNot
        Boolean         vip;
        String          vipText;
        /**
         * The constructor sets state to 0, which gives the not text, off.
         */
        @IsOrNot(refField = "stateName", is = "on", not = "off")
        Integer         state;
        String          stateName;
        Person          child;
        List<Person>    list;
        Map<String, Person> map;
        Person[]        array;

        Person(Integer sex, Boolean vip) {
            this.sex = sex;
            this.vip = vip;
            this.cmp = 1;
            this.state = 0;
        }
    }

    /**
     * Plain has no marked field, so naming it in the type text makes the handler skip the object.
     */
    static class Plain {
        Integer sex;
    }

    /** equal to every other, as a value object compared by its code may be */
    static class Coded {
        @DefaultScheme(DefaultTranslateEnum.SEX)
        Integer sex = 1;
        String  sexText;

        /**
         * Every Coded equals every other. The test below checks that the second element of a list
         * of two equal ones is still translated, so elements must not be merged by equals.
         */
        public boolean equals(Object o) {
            return o instanceof Coded;
        }

        public int hashCode() {
            return 1;
        }
    }

    /**
     * The bean is looked up by its raw class, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    static TranslateHandler<?> handler(ConfigurableApplicationContext ctx) {
        return ctx.getBean(TranslateHandler.class);
    }

    @Test
    void fillsTextFieldsThroughNestedObjectsAndContainers() {
        try (ConfigurableApplicationContext ctx = TestApp.run(TestApp.class, "spring.redis.enabled=false",
                "spring.redis.redisson.enabled=false")) {
            Person person = new Person(1, true);
            person.child = new Person(2, false);
            person.list = List.of(new Person(0, false));
            person.map = Map.of("k", new Person(2, true));
            person.array = new Person[]{new Person(9, true)};
            person.array[0].sexText = "kept";
            // The type text here is just the class name of the object passed.
            handler(ctx).translate(Person.class.getName(), person);
            // Worked through, sex 1 gives 男, cmp 1 gives 大于, vip true gives 是 and state 0 gives
            // off.
            assertEquals(List.of("男", "大于", "是", "off"), List.of(person.sexText, person.cmpName, person.vipText, person.stateName));
            assertEquals(List.of("女", "否"), List.of(person.child.sexText, person.child.vipText));
            assertEquals("未知", person.list.get(0).sexText);
            assertEquals("否", person.list.get(0).vipText);
            assertEquals("女", person.map.get("k").sexText);
            // an unknown code leaves the text alone
            assertEquals("kept", person.array[0].sexText);
            assertEquals("是", person.array[0].vipText);
            // equal objects are each translated
            List<Coded> codes = List.of(new Coded(), new Coded());
            // Empty type text still leads to translation; the classes come from the elements
            // themselves.
            handler(ctx).translate("", codes);
            assertEquals("男", codes.get(1).sexText);

            // the type text names classes with no marked field: the object is left alone
            Person skipped = new Person(1, true);
            // skipped is a Person with marked fields, but the type text names only List and Plain,
            // so sexText stays null.
            handler(ctx).translate("java.util.List<" + Plain.class.getName() + ">", skipped);
            assertNull(skipped.sexText);
        }
    }

    /**
     * The retention must be RUNTIME for the handler to see the annotation on a field by
     * reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Status {
    }

    /**
     * The handler's annotation type comes from its type argument. map gives the code-to-text
     * pairs, A to 启用 and D to 停用.
     */
    static class StatusSchemeHandler extends AbstractSchemeHandler<Status> {
        @Override
        protected TranslateMap map(Status scheme) {
            return new TranslateMap() {
                @Override
                public Map<?, String> kvs() {
                    return Map.of("A", "启用", "D", "停用");
                }
            };
        }
    }

    static class Account {
        @Status
        String status = "D";
        String statusText;
    }

    static class Beans {
        @Bean
        StatusSchemeHandler statusSchemeHandler() {
            return new StatusSchemeHandler();
        }
    }

    @Test
    void applicationSchemeHandlerReplacesTheDefault() {
        try (ConfigurableApplicationContext ctx = TestApp.run(Beans.class, "spring.redis.enabled=false",
                "spring.redis.redisson.enabled=false")) {
            // Once the application defines a StatusSchemeHandler bean, the context holds no
            // DefaultSchemeHandler bean.
            assertTrue(ctx.getBeansOfType(DefaultSchemeHandler.class).isEmpty());
            Account account = new Account();
            // A list whose type text names its element class is translated element by element.
            handler(ctx).translate(Account.class.getName(), List.of(account));
            assertEquals("停用", account.statusText);
        }
    }
}
