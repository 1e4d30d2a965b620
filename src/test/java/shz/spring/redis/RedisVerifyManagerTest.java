/*
 * Checks that a code saved for a phone verifies only when it matches, is used up by its first
 * match, and stops matching once its expiry has passed. The manager bean comes from a Spring
 * context started with Redisson disabled. The phone's verifyKey decides which stored code is
 * checked.
 */
package shz.spring.redis;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import shz.core.verify.Verifiable;
import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class RedisVerifyManagerTest {

    static class Phone implements Verifiable {
        final String number;

        Phone(String number) {
            this.number = number;
        }

        @Override
        public String verifyKey() {
            // For the test phone this gives rv:13800000000, so two Phone objects with the same
            // number share one stored code.
            return "rv:" + number;
        }
    }

    static class SmsVerifyManager extends RedisVerifyManager<Phone> {
    }

    static class Beans {
        @Bean
        SmsVerifyManager smsVerifyManager() {
            return new SmsVerifyManager();
        }
    }

    @Test
    void storedCodeMatchesOnceUntilItExpires() throws InterruptedException {
        try (ConfigurableApplicationContext ctx = TestApp.run(Beans.class, "spring.redis.redisson.enabled=false")) {
            SmsVerifyManager manager = ctx.getBean(SmsVerifyManager.class);
            Phone phone = new Phone("13800000000");
            manager.save(phone, "1234", 60);
            // A wrong code fails without using up the stored one, which is why the right code
            // still passes on the next line.
            assertFalse(manager.verify(phone, "4321"));
            assertTrue(manager.verify(phone, "1234"));
            // The match just before has used the code, so the same code now fails.
            assertFalse(manager.verify(phone, "1234"));
            manager.save(phone, "5678", 1);
            // Sleeping 1100 ms only outlasts the expiry if save's last argument is in seconds.
            Thread.sleep(1100);
            assertFalse(manager.verify(phone, "5678"));
        }
    }
}
