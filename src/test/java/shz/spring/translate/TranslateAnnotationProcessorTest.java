/*
 * Runs the JDK compiler in process on three sources held as strings, with the test class path, so
 * the translate annotation processor runs on them. It then loads the compiled classes through a
 * class loader over the output folder. It calls their methods inside a Spring context and reads
 * the filled sexText values back by reflection. Marked and mapped methods are expected to return
 * Dto objects whose text has been filled from the sex code. A String method and a void method are
 * expected to run unchanged.
 */
package shz.spring.translate;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class TranslateAnnotationProcessorTest {

    /**
     * The sex field carries the SEX scheme and sexText is the field the test reads. The assertions
     * below expect code 1 to give 男, 2 to give 女 and 0 to give 未知.
     */
    static final String DTO = "package app;\n"
            + "public class Dto {\n"
            + "    @shz.spring.translate.DefaultScheme(shz.spring.translate.DefaultTranslateEnum.SEX)\n"
            + "    public Integer sex;\n"
            + "    public String sexText;\n"
            + "    public Dto(Integer sex) { this.sex = sex; }\n"
            + "}\n";

    /**
     * One source covers several cases. There is a Translate method with two returns, the second of
     * which is produced by a lambda. It also has a mapped method returning a List, a mapped void
     * method, a mapped method returning String, and a mapped interface method that has no body.
     */
    static final String API = "package app;\n"
            + "import java.util.List;\n"
            + "import java.util.function.Supplier;\n"
            + "import org.springframework.web.bind.annotation.GetMapping;\n"
            + "import org.springframework.web.bind.annotation.PostMapping;\n"
            + "public class Api {\n"
            + "    @shz.spring.translate.Translate\n"
            + "    public Dto one(boolean male) {\n"
            + "        if (male) {\n"
            + "            return new Dto(1);\n"
            + "        }\n"
            + "        Supplier<Dto> female = () -> { return new Dto(2); };\n"
            + "        return female.get();\n"
            + "    }\n"
            + "    @GetMapping(\"/list\")\n"
            + "    public List<Dto> list() { return List.of(new Dto(1), new Dto(0)); }\n"
            + "    @PostMapping(\"/none\")\n"
            + "    public void none() { }\n"
            + "    @GetMapping(\"/text\")\n"
            + "    public String text() { return \"1\"; }\n"
            + "    interface Client { @GetMapping(\"/client\") Dto get(); }\n"
            + "}\n";

    /** a Translate type whose method is mapped too */
    static final String TYPED = "package app;\n"
            + "@shz.spring.translate.Translate\n"
            + "public class Typed {\n"
            + "    @org.springframework.web.bind.annotation.GetMapping(\"/typed\")\n"
            + "    public Dto get() { return new Dto(1); }\n"
            + "}\n";

    /**
     * The URI path ends in the class name plus .java, which SimpleJavaFileObject's name check
     * compares with the public class name in the text.
     */
    static JavaFileObject source(String name, String code) {
        return new SimpleJavaFileObject(Path.of(name + ".java").toUri(), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
    }

    @Test
    void compiledMethodsReturnTranslatedValues(@TempDir Path out) throws Exception {
        // This is null when the tests run on a runtime without a compiler, so they need a JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StringWriter messages = new StringWriter();
        // the processor is found through the jar's META-INF/services on the class path
        Boolean ok = javac.getTask(messages, null, null,
                List.of("-d", out.toString(), "-classpath", System.getProperty("java.class.path")), null,
                List.of(source("Dto", DTO), source("Api", API), source("Typed", TYPED))).call();
        // messages collects the compiler's diagnostics, which become the failure text when
        // compiling fails.
        assertTrue(ok, messages.toString());
        // This note shows that the processor was found and ran to its last round.
        assertTrue(messages.toString().contains("TranslateAnnotationProcessor:processingOver"), messages.toString());

        // The test's loader is the parent, so the compiled classes can resolve Dto's annotations
        // and the shz.spring classes.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{out.toUri().toURL()}, getClass().getClassLoader())) {
            Class<?> api = loader.loadClass("app.Api");
            Object instance = api.getConstructor().newInstance();
            Method one = api.getMethod("one", boolean.class);
            // This is set before the context starts, and the finally puts the test's loader back
            // whether or not the assertions pass.
            Thread.currentThread().setContextClassLoader(loader);
            try (ConfigurableApplicationContext ctx = TestApp.run(TestApp.class, "spring.redis.enabled=false",
                    "spring.redis.redisson.enabled=false")) {
                // one(true) returns Dto(1), giving 男. one(false) returns Dto(2) through the
                // Supplier, giving 女.
                assertEquals("男", sexText(one.invoke(instance, true)));
                assertEquals("女", sexText(one.invoke(instance, false)));
                List<?> list = (List<?>) api.getMethod("list").invoke(instance);
                // The elements are Dto(1) and Dto(0), which give 男 and 未知, so each element of the
                // returned list is translated.
                assertEquals(List.of("男", "未知"), List.of(sexText(list.get(0)), sexText(list.get(1))));
                Class<?> typed = loader.loadClass("app.Typed");
                // Typed is marked at the class level rather than on the method, and its get still
                // returns Dto(1) translated to 男.
                assertEquals("男", sexText(typed.getMethod("get").invoke(typed.getConstructor().newInstance())));
            } finally {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }
            // left as written: with no context they run without the handler
            assertEquals("1", api.getMethod("text").invoke(instance));
            // The void method has nothing to translate; it only has to run without throwing.
            api.getMethod("none").invoke(instance);
        }
    }

    /**
     * Reflection is used because Dto is visible only through the URL class loader, not to this
     * test's compiled code.
     */
    static Object sexText(Object dto) throws ReflectiveOperationException {
        return dto.getClass().getField("sexText").get(dto);
    }
}
