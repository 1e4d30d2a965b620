package shz.spring.redis;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;

import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class RedisAcceptorTest {

    static class OrderMsgAcceptor extends RedisAcceptor<String> {
        final List<String> done = new ArrayList<>();

        OrderMsgAcceptor() {
        }

        @Override
        protected boolean execute(String s) {
            if (s.equals("boom")) throw new IllegalStateException(s);
            return !s.equals("no") && done.add(s);
        }
    }

    static class BatchMsgAcceptor extends RedisAcceptor<Integer> {
        final List<List<Integer>> batches = new ArrayList<>();

        BatchMsgAcceptor(RedisTemplate<String, Object> template) {
            super(template);
        }

        @Override
        protected int batchSize() {
            return 3;
        }

        @Override
        protected boolean execute(List<Integer> ts) {
            return batches.add(ts);
        }
    }

    static class Beans {
        @Bean
        OrderMsgAcceptor orderMsgAcceptor() {
            return new OrderMsgAcceptor();
        }
    }

    @Test
    void oneByOneLeavesFailedItemsInTheFailList() throws InterruptedException {
        try (ConfigurableApplicationContext ctx = TestApp.run(Beans.class, "spring.redis.redisson.enabled=false")) {
            // made with the no-argument constructor: its template comes once the context is up
            OrderMsgAcceptor acceptor = ctx.getBean(OrderMsgAcceptor.class);
            acceptor.template.delete(List.of("LIST:ORDER_MSG_ACCEPTOR", "LIST:FAIL:ORDER_MSG_ACCEPTOR"));
            assertTrue(acceptor.offer(List.of("a", "no", "boom", "b")));
            assertFalse(acceptor.offer((String) null));
            acceptor.accept().join();
            assertEquals(List.of("a", "b"), acceptor.done);
            assertEquals(List.of("boom", "no"), acceptor.template.opsForList().range("LIST:FAIL:ORDER_MSG_ACCEPTOR", 0, -1));
            assertEquals(0L, acceptor.template.opsForList().size("LIST:ORDER_MSG_ACCEPTOR"));
        }
    }

    @Test
    void batchesGoThroughTheBufListAndFinishFlushesTheRest() throws InterruptedException {
        try (ConfigurableApplicationContext ctx = TestApp.run(TestApp.class, "spring.redis.redisson.enabled=false")) {
            BatchMsgAcceptor acceptor = new BatchMsgAcceptor(RedisCacheManager.getTemplate());
            acceptor.template.delete(List.of("LIST:BATCH_MSG_ACCEPTOR", "LIST:BUF:BATCH_MSG_ACCEPTOR"));
            acceptor.offer(List.of(1, 2, 3, 4, 5, 6, 7));
            acceptor.accept().join();
            // up to twice the batch size moves at a time; the partial rest waits for finishCallback
            assertEquals(List.of(List.of(6, 5, 4, 3, 2, 1), List.of(7)), acceptor.batches);
            assertFalse(acceptor.template.hasKey("LIST:BUF:BATCH_MSG_ACCEPTOR"));
        }
    }
}
