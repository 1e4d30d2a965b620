package shz.spring;

import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * An application that has the jar: its auto-configuration comes through spring.factories.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApp {

    /** The application's Redisson settings: the local server */
    @Bean
    Config redissonConfig(@Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:" + port);
        return config;
    }

    public static ConfigurableApplicationContext run(Class<?> beans, String... properties) {
        return new SpringApplicationBuilder(TestApp.class, beans).web(WebApplicationType.NONE).properties(properties).run();
    }
}
