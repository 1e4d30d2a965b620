/*
 * Queues items of type T in Redis lists and consumes them through its Acceptor overrides, so
 * pending work stays in Redis between runs. offer pushes onto the head of the main list, and
 * acceptable reports whether that list has items. execute takes items from the main list's tail:
 * it moves them one at a time into a fail list, or in batches into a buffer list that consumerBuf
 * hands whole to execute(List). Subclasses choose the mode through batchSize and override the
 * matching execute hook. finishCallback flushes whatever remains in the buffer.
 */
package shz.spring.redis;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.accept.Acceptor;
import shz.spring.BeanContainer;
import shz.spring.DefaultUncaughtExceptionHandler;

public abstract class RedisAcceptor<T> extends Acceptor<T> {
    /**
     * Not final because the no-argument constructor leaves it null and fills it later through the
     * BeanContainer callback.
     */
    protected       RedisTemplate<String, Object> template;
    protected final String                        redisKey;
    protected final String                        redisBufKey;
    protected final String                        redisFailKey;
    protected final Logger                        log = LoggerFactory.getLogger(getClass());

    protected RedisAcceptor(RedisTemplate<String, Object> template) {
        // Keys come from the runtime subclass's simple name converted by
        // Help.humpToUnderlineUpperCase, so each subclass gets its own main, buffer and fail
        // lists.
        String key = Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        this.redisKey = "LIST:" + key;
        this.redisBufKey = "LIST:BUF:" + key;
        this.redisFailKey = "LIST:FAIL:" + key;
        this.template = template;
    }

    protected RedisAcceptor() {
        String key = Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        this.redisKey = "LIST:" + key;
        this.redisBufKey = "LIST:BUF:" + key;
        this.redisFailKey = "LIST:FAIL:" + key;
        // template stays null until BeanContainer runs this callback, which reads the default
        // template from RedisCacheManager, so the queue methods need that callback to have run
        // first.
        BeanContainer.set(() -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected Thread.UncaughtExceptionHandler eh() {
        return BeanContainer.get(DefaultUncaughtExceptionHandler.class);
    }

    @Override
    protected boolean acceptable() {
        // A null size reply counts as empty.
        Long size = template.opsForList().size(redisKey);
        return size != null && size > 0;
    }

    @Override
    protected void log(Throwable cause) {
        log.error(cause.getMessage(), cause);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execute() {
        int batchSize = batchSize();
        if (batchSize > 1) {
            Long bufSize = this.template.opsForList().size(redisBufKey);
            int existSize = bufSize == null ? 0 : bufSize.intValue();
            // Allows at most twice batchSize items in the buffer, minus what is already there, and
            // caps the doubling at Integer.MAX_VALUE so the shift cannot overflow. Example:
            // batchSize 50 with 30 items buffered gives 100 - 30 = 70 moves at most.
            int permits = (batchSize >= (Integer.MAX_VALUE >> 1) ? Integer.MAX_VALUE : (batchSize << 1)) - existSize;
            // The body runs before the count is checked, so one move is attempted even when
            // permits is zero or less. The loop also stops as soon as the main list is empty.
            do {
                // Takes the oldest item from the tail of the main list, since offer pushes on the
                // head, and puts it at the head of the buffer in a single Redis command.
                T t = (T) template.opsForList().rightPopAndLeftPush(redisKey, redisBufKey);
                if (t == null) {
                    break;
                }
                existSize++;
            } while (--permits > 0);

            // The buffer is consumed only once it holds at least batchSize items; smaller
            // leftovers wait for a later call or for finishCallback.
            if (existSize >= batchSize) {
                this.consumerBuf();
            }
        } else {
            // Single mode parks the item in the fail list before processing, so when execute(t)
            // returns false the item stays there.
            T t = (T) template.opsForList().rightPopAndLeftPush(redisKey, redisFailKey);
            if (t == null) {
                return;
            }
            if (execute(t)) {
                // Pops the head of the fail list, which is the item just pushed unless another
                // push came in between.
                if (template.opsForList().leftPop(redisFailKey) == null) {
                    log.error("[RedisAcceptor] [移除失败] redisKey:{},data:{}", redisFailKey, t);
                }
            }
        }
    }

    /**
     * 若大于1则使用buf队列进行批量消费；否则使用fail队列逐条消费
     */
    protected int batchSize() {
        return 1;
    }

    @SuppressWarnings("unchecked")
    private void consumerBuf() {
        // Reads the whole buffer and deletes it only when execute(ts) succeeds. After a failure,
        // the same items are passed again on the next flush, together with any added since.
        List<T> ts = (List<T>) this.template.opsForList().range(redisBufKey, 0, -1);
        if (NullHelp.nonEmpty(ts)) {
            if (execute(ts)) {
                if (Help.isFalse(this.template.delete(redisBufKey))) {
                    log.error("[RedisAcceptor] [删除失败] redisKey:{},data:{}", redisBufKey, ts);
                }
            }
        }
    }

    /**
     * Both default hooks report success without doing anything; a subclass overrides the one that
     * matches its batchSize.
     */
    protected boolean execute(T t) {
        return true;
    }

    protected boolean execute(List<T> ts) {
        return true;
    }

    protected boolean offer(T t) {
        if (t == null) {
            return false;
        }
        // leftPush replies with the new list length, so null or 0 is treated as a failed push.
        Long n = this.template.opsForList().leftPush(redisKey, t);
        if (n == null || n == 0) {
            log.error("[RedisAcceptor] [推送失败] redisKey:{},data:{}", redisKey, t);
            return false;
        }
        return true;
    }

    protected boolean offer(Collection<T> dataset) {
        if (NullHelp.isEmpty(dataset)) {
            return false;
        }
        // Uses |= rather than || so that every element is pushed; the result is true if at least
        // one push succeeded.
        boolean n = false;
        for (T t : dataset) {
            n |= offer(t);
        }
        return n;
    }

    @Override
    protected void finishCallback() {
        this.consumerBuf();
    }
}
