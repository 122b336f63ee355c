package com.velnenor.picnic.thumbnailcache;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The request queue of the stack read order, the default of ImageCacheFactory.
 */
public class LifoQueueTest {

    @Test
    public void peekOnEmptyStackOrderQueueReturnsNull() {
        assertNull(RequestOrder.createStack().create().peek());
    }
}
