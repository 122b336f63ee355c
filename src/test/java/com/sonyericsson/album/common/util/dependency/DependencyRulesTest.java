/*
 * Defines three test describers over one shared flag, each with a different caching rule. An enum
 * maps each test dependency to its describer class for DependencyManager. Tests flip the flag
 * between calls and watch which answers change. The manager's cache and the negation set are
 * reached through static calls, so both are cleared before and after every test to keep results
 * from leaking between tests.
 */
package com.sonyericsson.album.common.util.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The rules features rest on when they ask whether a dependency is available: results are cached
 * by the describer's caching rule, refresh() validates only ALWAYS_BUT_REFRESH entries again, a
 * NEVER result is validated on every call, the negation set inverts a result, and a describer
 * that needs a context is refused by the context-less check.
 */
@RunWith(RobolectricTestRunner.class)
public class DependencyRulesTest {

    /** What the fake features report; flipped by the tests. */
    static volatile boolean sPresent;

    /** Base of the test describers: one resource answering from {@link #sPresent}. */
    abstract static class FlagDescriber extends DependencyDescriber {
        /**
         * Passes on whether the dependency needs a context; only NeverDescriber sets it, which is
         * why the context-less check refuses NEVER.
         */
        FlagDescriber(boolean requiresContext) {
            super(requiresContext);
        }

        @Override
        protected List<ResourceFactory.Resource> getResources(Context context) {
            // One resource that reads sPresent on every call, so any stale answer seen in the
            // tests comes from caching above it.
            return Collections.<ResourceFactory.Resource>singletonList(
                    new ResourceFactory.Resource() {
                        @Override
                        public ValidationResult isAvailable(Context c) {
                            return sPresent ? ValidationResult.VALID : ValidationResult.INVALID;
                        }
                    });
        }
    }

    /**
     * Context-free describer whose first result stays cached, even across refresh().
     */
    public static class AlwaysDescriber extends FlagDescriber {
        public AlwaysDescriber() {
            super(false);
        }

        @Override
        public CachingRule getCacheCondition() {
            return CachingRule.ALWAYS;
        }
    }

    /**
     * Context-free describer whose cached result refresh() validates again.
     */
    public static class RefreshDescriber extends FlagDescriber {
        public RefreshDescriber() {
            super(false);
        }

        @Override
        public CachingRule getCacheCondition() {
            return CachingRule.ALWAYS_BUT_REFRESH;
        }
    }

    /**
     * Describer that needs a context and is never cached.
     */
    public static class NeverDescriber extends FlagDescriber {
        public NeverDescriber() {
            super(true);
        }

        @Override
        public CachingRule getCacheCondition() {
            return CachingRule.NEVER;
        }
    }

    /**
     * Each constant hands the manager its describer's class through getClz(), and its name serves
     * as the description.
     */
    enum TestDependency implements Dependency {
        ALWAYS(AlwaysDescriber.class), REFRESH(RefreshDescriber.class), NEVER(NeverDescriber.class);

        private final Class<? extends DependencyDescriber> mClz;

        TestDependency(Class<? extends DependencyDescriber> clz) {
            mClz = clz;
        }

        @Override
        public String getDescription() {
            return name();
        }

        @Override
        public boolean isProprietary() {
            return false;
        }

        @Override
        public Class<? extends DependencyDescriber> getClz() {
            return mClz;
        }
    }

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        DependencyManager.clearCache();
        DependencyNegationSet.clear();
    }

    @After
    public void tearDown() {
        DependencyManager.clearCache();
        DependencyNegationSet.clear();
    }

    @Test
    public void cachedResultsFollowTheCachingRule() {
        // With the flag set, all three first validations are true, and the ALWAYS and REFRESH
        // results are cached.
        sPresent = true;
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.ALWAYS));
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.REFRESH));
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.NEVER));

        // The feature goes away: only the NEVER result notices at once.
        sPresent = false;
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.ALWAYS));
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.REFRESH));
        assertFalse(DependencyManager.isAvailable(mContext, TestDependency.NEVER));

        // A refresh validates ALWAYS_BUT_REFRESH again and leaves ALWAYS cached.
        DependencyManager.refresh(mContext);
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.ALWAYS));
        assertFalse(DependencyManager.isAvailable(mContext, TestDependency.REFRESH));

        // validate() over every constant keeps REFRESH at the false value it took on refresh.
        DependencyManager.validate(mContext, EnumSet.allOf(TestDependency.class));
        assertFalse(DependencyManager.isAvailable(mContext, TestDependency.REFRESH));
    }

    @Test
    public void negationSetInvertsTheResultUntilToggledBack() {
        sPresent = true;
        // Toggling puts ALWAYS into the negation set, so a true validation reads as false; the
        // second toggle takes it out again.
        DependencyNegationSet.toggle(TestDependency.ALWAYS);
        assertFalse(DependencyManager.isAvailable(mContext, TestDependency.ALWAYS));
        DependencyNegationSet.toggle(TestDependency.ALWAYS);
        assertTrue(DependencyManager.isAvailable(mContext, TestDependency.ALWAYS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void contextRequiringDependencyIsRefusedWithoutContext() {
        // NeverDescriber was built with requiresContext true, so the overload without a context
        // throws.
        DependencyManager.isAvailable(TestDependency.NEVER);
    }

    @Test
    public void contextFreeDependencyIsAnsweredWithoutContext() {
        sPresent = false;
        // setUp cleared the cache, so this first call validates afresh and sees the flag is false.
        assertFalse(DependencyManager.isAvailable(TestDependency.ALWAYS));
        // A describer built directly also gives INVALID with a null context, since its resource
        // ignores the context it is handed.
        assertEquals(ValidationResult.INVALID,
                new AlwaysDescriber().validate(null));
    }
}
