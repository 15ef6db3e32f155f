/*
 * Robolectric tests for the helpers that can be called directly: the executor factory,
 * FieldDescriptor equality, Retry's stopping rules and PackageQueryHelper's lookups. Two private
 * fields carry a runtime annotation, which gives the descriptor test real Annotation instances to
 * compare.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.executor.ExecutorProvider;
import app.packageinfo.PackageQueryHelper;
import app.retry.Retry;
import app.serial.FieldDescriptor;

/** The helpers the app offers for direct calls. */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    /**
     * Runtime retention is needed so that getAnnotation in tag() can find the annotation by
     * reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Tag {
        int value();
    }

    /**
     * These fields are read only through reflection, to get two Tag instances with different
     * values.
     */
    @Tag(1) private int one;
    @Tag(2) private int two;

    private static Tag tag(String field) throws Exception {
        return PublicHelpersTest.class.getDeclaredField(field).getAnnotation(Tag.class);
    }

    @Test
    public void executorsRunTasksInOrderOnOneThread() throws Exception {
        // The plain executor is expected to run every task on one thread, in the order they were
        // submitted.
        ExecutorService executor = ExecutorProvider.getFactory().newExecutor(Executors.defaultThreadFactory(), 60);
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        for (int i = 0; i < 5; i++) {
            final int n = i;
            executor.execute(() -> { order.add(n); threads.add(Thread.currentThread()); });
        }
        // shutdown followed by awaitTermination makes all five tasks finish before the lists are
        // checked.
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(List.of(0, 1, 2, 3, 4), order);
        // A single distinct thread across all five tasks shows they shared one worker.
        assertEquals(1, new java.util.HashSet<>(threads).size());

        // The scheduled executor must run the delayed task and a later immediate one on the same
        // thread.
        ScheduledExecutorService scheduled = ExecutorProvider.getFactory().newScheduledExecutor(4, Executors.defaultThreadFactory(), 60);
        Thread first = scheduled.schedule(Thread::currentThread, 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
        assertSame(first, scheduled.submit(Thread::currentThread).get(5, TimeUnit.SECONDS));
        scheduled.shutdown();
    }

    @Test
    public void fieldDescriptorsCompareByNameAndAnnotations() throws Exception {
        FieldDescriptor built = FieldDescriptor.builder("id").addAnnotation(tag("one")).build();
        // A second build with the same name and annotation must be equal and must hash the same.
        assertEquals(built, FieldDescriptor.builder("id").addAnnotation(tag("one")).build());
        assertEquals(built.hashCode(), FieldDescriptor.builder("id").addAnnotation(tag("one")).build().hashCode());
        assertEquals(tag("one"), built.getAnnotation(Tag.class));
        assertNotEquals(built, FieldDescriptor.builder("name").addAnnotation(tag("one")).build());
        assertNotEquals(built, FieldDescriptor.builder("id").addAnnotation(tag("two")).build());
        // A descriptor without annotations differs from one with an annotation, while create(name)
        // equals a builder with none added.
        assertNotEquals(built, FieldDescriptor.create("id"));
        assertEquals(FieldDescriptor.create("id"), FieldDescriptor.builder("id").build());
    }

    @Test
    public void retryStopsAtNullNextInputOrAfterNTries() {
        List<Integer> seen = new ArrayList<>();
        // Trace: 1 doubles to 2 and is kept, 2 doubles to 4 and is kept, 4 doubles to 8, which is
        // not below 8, so the validator gives null and 8 is returned after three tries.
        int result = Retry.retry(10, 1, input -> { seen.add(input); return input * 2; },
                (input, doubled) -> doubled < 8 ? doubled : null);
        assertEquals(8, result);
        assertEquals(List.of(1, 2, 4), seen);

        seen.clear();
        // A validator that never returns null is cut off after three tries, with inputs 1, 2 and
        // 3.
        Retry.retry(3, 1, input -> { seen.add(input); return input; }, (input, same) -> same + 1);
        assertEquals(List.of(1, 2, 3), seen);

        seen.clear();
        // With zero tries the task still runs once, with the starting input 7.
        Retry.retry(0, 7, input -> { seen.add(input); return input; }, (input, same) -> same + 1);
        assertEquals(List.of(7), seen);
    }

    @Test
    public void packageQueriesAnswerForTheAppAndThrowForUnknownPackages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageQueryHelper helper = new PackageQueryHelper(context);
        String own = context.getPackageName();
        assertEquals("net.caldemex.app.korean.lite", own);
        assertEquals("1.36.1", helper.getPackageInfo(own, 0).versionName);
        assertNotNull(helper.getApplicationInfo(own, 0));
        // Nothing in the test grants the camera permission, so it must be reported as denied.
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPermission("android.permission.CAMERA", own));
        // Both lookups must throw NameNotFoundException for an unknown package rather than return
        // null.
        try {
            helper.getPackageInfo("no.such.package", 0);
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
        try {
            helper.getApplicationInfo("no.such.package", 0);
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }
}
