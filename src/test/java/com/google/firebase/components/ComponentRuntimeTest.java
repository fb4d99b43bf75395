/*
 * Builds a component graph from registrations and looks components up in it. Greeter, which
 * depends on Clock, must resolve even when the Clock is registered after it, and must come back as
 * the same instance on a later lookup. A graph with no Clock must fail when it is built, with its
 * own error.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Set;
import org.junit.Test;

public class ComponentRuntimeTest {
    interface Clock {
    }

    static final class Greeter {
        final Clock clock;

        Greeter(Clock clock) {
            this.clock = clock;
        }
    }

    private static a_2<Greeter> greeter() {
        Set<Class<? super Greeter>> interfaces = Collections.singleton(Greeter.class);
        // The factory builds Greeter from whatever the container gives for Clock.class; the first
        // test expects that to be the clock registered there.
        return new a_2<>(interfaces, Collections.singleton(e.a(Clock.class)), 1,
                container -> new Greeter(container.a(Clock.class)));
    }

    @Test
    public void resolvesADependencyOnAComponentRegisteredAfterIt() {
        Clock clock = new Clock() { };
        m runtime = new m(Runnable::run, Collections.emptyList(), greeter(), a_2.a(clock, Clock.class));
        runtime.a(false);
        Greeter greeter = runtime.a(Greeter.class);
        assertSame(clock, greeter.clock);
        assertSame(greeter, runtime.a(Greeter.class));
    }

    @Test
    public void failsWithItsOwnErrorWhenARequiredComponentIsMissing() {
        try {
            new m(Runnable::run, Collections.emptyList(), greeter());
            fail();
        } catch (h expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Unsatisfied dependency"));
            // The message must name the unsatisfied dependency without printing null.
            assertEquals(-1, expected.getMessage().indexOf("null"));
        }
    }
}
