/*
 * Provides static helpers used across the app: readers for a length-prefixed Parcel format, index
 * and range checks, blocking waits on CompletableTask and factories for it, migration clean-up,
 * preference lookup, component descriptions for LibraryInfo, and a one-time
 * notification-delegation setup. The Parcel readers share one pattern. readHeaderSize decodes a
 * field's size from its header, the value is read, and then the position is moved to the field's
 * start plus that size. readObjectHeader returns the end offset that checkParcelEnd later checks.
 * awaitTask and awaitTaskTimeout register a listener on the task, block on its latch, and pass the
 * outcome to getTaskResult. Subclasses supply client building and the SettableResult and
 * WaiterNode updates.
 */
package app.support

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import app.components.ComponentSpec
import app.context.ContextCombiner
import app.core.SharedHelpers
import app.future.ResultListener
import app.future.SettableResult
import app.future.WaiterNode
import app.info.LibraryInfo
import app.learner.AwaitListener
import app.learner.ui.MultiTask
import app.learner.ui.TaskRunnable
import app.messaging.NotificationDelegationTask
import app.messaging.VersionFactory
import app.migration.DataInitializer
import app.migration.MigrationStep
import app.prefs.PreferenceKey
import app.prefs.PreferenceValues
import app.tasks.CancelListenerEntry
import app.tasks.CompletableTask
import app.tasks.TaskExecutorHolder
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.components.Dependency
import com.google.firebase.components.Qualified
import com.google.firebase.platforminfo.LibraryVersionComponent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import java.io.Serializable
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

abstract class ServiceUtils {
    companion object {
        private const val DELEGATE_NOTIFICATION_META_TAG = "firebase_messaging_notification_delegation_enabled"

        /**
         * The field must be exactly 4 bytes. checkFieldSize consumes the size, plus an extra int
         * when the size is stored separately, before the value itself is read.
         */
        fun readIntField(parcel: Parcel, header: Int): Int {
            checkFieldSize(parcel, header, 4)
            return parcel.readInt()
        }

        // Sizes up to 0xFFFF are packed into the header's upper half; otherwise the size follows as an int.
        fun readHeaderSize(parcel: Parcel, header: Int): Int {
            // For example, header 0x00080003 has upper half 0x0008, so the size is 8 and nothing
            // more is read. A header whose upper half is 0xFFFF matches the mask, so the size
            // comes from the next int and the position advances by 4. toChar().code keeps the
            // packed size unsigned.
            return if (((-65536) and header) == -65536) {
                parcel.readInt()
            } else {
                (header shr 16).toChar().code
            }
        }

        /**
         * The size must be read first, because in the separate-size case that read moves the
         * position. The payload is then skipped without being interpreted.
         */
        fun skipField(parcel: Parcel, header: Int) {
            val size = readHeaderSize(parcel, header)
            parcel.setDataPosition(parcel.dataPosition() + size)
        }

        fun readObjectHeader(parcel: Parcel): Int {
            val header = parcel.readInt()
            val size = readHeaderSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            // Only the low 16 bits of the header are compared with the object marker. Any other
            // value raises ParseException with the whole header in hex.
            if (header.toChar() != '\u4f45') {
                val hex = Integer.toHexString(header)
                throw ParseException("Expected object header. Got 0x" + hex, parcel)
            }
            val end = size + dataPosition
            // The check end >= dataPosition rejects sizes that are negative or that overflow when
            // added. For example, a separately stored size of -8 at position 40 gives end 32 and
            // fails. The end may not pass dataSize, and the returned end is the one checkParcelEnd
            // expects.
            if (end >= dataPosition && end <= parcel.dataSize()) {
                return end
            }
            throw ParseException("Size read is invalid start=$dataPosition end=$end", parcel)
        }

        @Throws(ExecutionException::class)
        fun getTaskResult(task: CompletableTask<*>): Any? {
            // Success is checked first, then cancellation, which raises CancellationException.
            // Anything else wraps the task's exception in ExecutionException. The waiting helpers
            // call this only after the task is complete.
            if (task.isSuccessful()) {
                return task.getResult()
            }
            if (task.canceled) {
                throw CancellationException("Task is already canceled")
            }
            throw ExecutionException(task.getException())
        }

        fun checkFieldSize(parcel: Parcel, header: Int, expectedSize: Int) {
            val size = readHeaderSize(parcel, header)
            // For example, with an expected size of 4 and a header size of 8, this throws
            // "Expected size 4 got 8 (0x8)".
            if (size == expectedSize) {
                return
            }
            val hex = Integer.toHexString(size)
            throw ParseException("Expected size $expectedSize got $size (0x$hex)", parcel)
        }

        fun checkIndex(index: Int, size: Int) {
            // Valid indexes run from 0 to size - 1. A negative index is reported first. For an
            // index of 0 or more with a negative size, IllegalArgumentException is thrown while
            // the message is built, in place of IndexOutOfBoundsException. checkIndex(5, 5)
            // reports "index (5) must be less than size (5)".
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException(
                    if (index < 0) SharedHelpers.formatMessage("%s (%s) must not be negative", "index", index)
                    else if (size < 0) {
                        throw IllegalArgumentException("negative size: $size")
                    } else SharedHelpers.formatMessage(
                        "%s (%s) must be less than size (%s)",
                        "index",
                        index,
                        size
                    )
                )
            }
        }

        fun checkRange(start: Int, end: Int, size: Int) {
            // This requires 0 <= start <= end <= size. The message names the start bound first,
            // then the end bound, and otherwise the ordering. For example, (3, 2, 5) has both
            // bounds within size, so it reports that end index 2 is less than start index 3.
            if (start < 0 ||
                end < start ||
                end > size
            ) {
                throw IndexOutOfBoundsException(
                    if (start < 0 || start > size) indexMessage(start, size, "start index")
                    else if (end < 0 || end > size) indexMessage(end, size, "end index")
                    else SharedHelpers.formatMessage(
                        "end index (%s) must not be less than start index (%s)",
                        end,
                        start
                    )
                )
            }
        }

        fun indexMessage(index: Int, size: Int, desc: String): String {
            // A negative index gets its message first. Otherwise a negative size throws
            // IllegalArgumentException before any message is returned.
            return if (index < 0) SharedHelpers.formatMessage("%s (%s) must not be negative", desc, index)
            else {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                } else SharedHelpers.formatMessage(
                    "%s (%s) must not be greater than size (%s)",
                    desc,
                    index,
                    size
                )
            }
        }

        // Runs the update through the initializer, then every clean-up step it collected;
        // the first failure is rethrown with later ones attached as suppressed.
        suspend fun runMigrations(list: List<*>, initializer: DataInitializer) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            // The same cleanUps list is passed to MigrationStep and then iterated, so clean-ups
            // collected during update run in the order they were added. If update throws, no
            // clean-up runs and that exception propagates.
            initializer.update(MigrationStep(list, cleanUps, null))
            var failure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    // Each clean-up still runs after an earlier one fails. Later failures are
                    // suppressed onto the first, so only one throwable leaves the method.
                    cleanUp()
                } catch (e: Throwable) {
                    val first = failure
                    if (first == null) {
                        failure = e
                    } else {
                        first.addSuppressed(e)
                    }
                }
            }
            val first = failure
            if (first != null) {
                throw first
            }
        }

        fun getValueOrDefault(prefs: PreferenceValues, key: PreferenceKey, serializable: Serializable?): Any? {
            // A missing key and a key stored with null both fall back to serializable.
            val value = prefs.map[key]
            if (value is ByteArray) {
                // A byte array is returned as a copy, so changes made by the caller do not reach
                // the stored map.
                return value.copyOf(value.size)
            }
            return value ?: serializable
        }

        fun awaitTask(task: CompletableTask<*>): Any? {
            // Blocking is refused on the main thread and on a looper thread named
            // GoogleApiHandler. Both cases throw IllegalStateException before the task is touched.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw IllegalStateException("Must not be called on the main application thread")
            }
            val looper = Looper.myLooper()
            if (looper != null && Objects.equals(looper.thread.name, "GoogleApiHandler")) {
                throw IllegalStateException("Must not be called on GoogleApiHandler thread.")
            }
            Preconditions.checkNotNull(task, "Task must not be null")
            // A task that is already complete is resolved at once, without registering a listener.
            if (task.isComplete()) {
                return getTaskResult(task)
            }
            val listener = AwaitListener()
            val executor = TaskExecutorHolder.direct
            // One listener is registered for success, failure and cancellation through the direct
            // executor, so whichever outcome arrives can release its latch.
            task.addSuccessListener(executor, listener)
            task.addFailureListener(executor, listener)
            task.listenerQueue.add(CancelListenerEntry(executor, listener))
            task.notifyIfComplete()
            // This waits with no time limit. An interrupt while waiting surfaces as
            // InterruptedException.
            listener.latch.await()
            return getTaskResult(task)
        }

        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitTaskTimeout(task: CompletableTask<*>, timeout: Long): Any? {
            // The timeout is always in seconds, so awaitTaskTimeout(task, 5) waits at most 5
            // seconds.
            val unit = TimeUnit.SECONDS
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw IllegalStateException("Must not be called on the main application thread")
            }
            val looper = Looper.myLooper()
            if (looper != null && Objects.equals(looper.thread.name, "GoogleApiHandler")) {
                throw IllegalStateException("Must not be called on GoogleApiHandler thread.")
            }
            Preconditions.checkNotNull(task, "Task must not be null")
            Preconditions.checkNotNull(unit, "TimeUnit must not be null")
            if (task.isComplete()) {
                return getTaskResult(task)
            }
            val listener = AwaitListener()
            val executor = TaskExecutorHolder.direct
            task.addSuccessListener(executor, listener)
            task.addFailureListener(executor, listener)
            task.listenerQueue.add(CancelListenerEntry(executor, listener))
            task.notifyIfComplete()
            // await returns false when the time runs out. The task is left as it is, and the
            // caller gets TimeoutException.
            if (listener.latch.await(timeout, unit)) {
                return getTaskResult(task)
            }
            throw TimeoutException("Timed out waiting for Task")
        }

        fun submitTask(executor: Executor, callable: Callable<*>): CompletableTask<Any?> {
            Preconditions.checkNotNull(executor, "Executor must not be null")
            val task = CompletableTask<Any?>()
            // The task is returned without waiting. The executor decides when the runnable holding
            // the task and the callable runs.
            val runnable = TaskRunnable(11, task, callable)
            executor.execute(runnable)
            return task
        }

        fun forException(e: Exception): CompletableTask<Any?> {
            val task = CompletableTask<Any?>()
            // The exception is set before the task is returned, so no caller can hold it before
            // its outcome is assigned.
            task.setException(e)

            return task
        }

        fun forResult(result: Any?): CompletableTask<Any?> {
            val task = CompletableTask<Any?>()
            // The result, which may be null, is set before the task is returned.
            task.setResult(result)
            return task
        }

        fun readBundle(parcel: Parcel, header: Int): Bundle? {
            val size = readHeaderSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            // A size of 0 yields null and reads nothing more. Otherwise the position is forced to
            // start plus size, whatever readBundle consumed. For example, start 100 and size 24
            // leave the position at 124.
            if (size != 0) {
                val bundle = parcel.readBundle()
                parcel.setDataPosition(dataPosition + size)
                return bundle
            }
            return null
        }

        fun readParcelable(
            parcel: Parcel,
            header: Int,
            creator: Parcelable.Creator<*>
        ): Parcelable? {
            val size = readHeaderSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            return if (size != 0) {
                // The creator reads from the field start, and the position is then reset to start
                // plus size, as in readBundle.
                val value = creator.createFromParcel(parcel) as Parcelable
                parcel.setDataPosition(dataPosition + size)
                value
            } else {
                null
            }
        }

        fun readString(parcel: Parcel, header: Int): String? {
            val size = readHeaderSize(parcel, header)
            return if (size == 0) {
                null
            } else {
                val dataPosition = parcel.dataPosition()
                // A size of 0 means null, so an empty field is never read as a string.
                val value = parcel.readString()
                parcel.setDataPosition(size + dataPosition)
                value
            }
        }

        fun <T> readTypedArray(
            parcel: Parcel, header: Int,
            creator: Parcelable.Creator<*>
        ): Array<T>? {
            val size = readHeaderSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            return if (size == 0) {
                null
            } else {
                // Same pattern with createTypedArray. The cast to Array<T> is unchecked, so a
                // wrong element type fails only when the caller uses the elements.
                val array = parcel.createTypedArray(creator)
                parcel.setDataPosition(size + dataPosition)
                array as Array<T>?

            }

        }

        fun checkParcelEnd(parcel: Parcel, end: Int) {
            // Any position other than end, whether short of it or past it, raises ParseException.
            if (parcel.dataPosition() != end) {
                throw ParseException("Overread allowed size end=$end", parcel)

            }
        }

        fun readBoolean(parcel: Parcel, header: Int): Boolean {
            checkFieldSize(parcel, header, 4)
            // Any non-zero int counts as true.
            return parcel.readInt() != 0
        }


        fun createComponent(
            tag: String,
            packageName: String
        ): ComponentSpec<LibraryInfo> {
            // The component provides only the unqualified LibraryInfo type and declares no
            // dependencies. The factory is built around this LibraryInfo.
            val info = LibraryInfo(tag, packageName)
            val provided = HashSet<Any>()
            provided.add(Qualified.unqualified(LibraryInfo::class.java))
            return ComponentSpec(
                null,
                HashSet(provided),
                HashSet<Any>(),
                0,
                1,
                MultiTask(2, info),
                HashSet<Any>()

            )
        }

        fun createContextComponent(tag: String, reader: LibraryVersionComponent.VersionExtractor<Context>): ComponentSpec<LibraryInfo> {
            // interfaces is empty, so the loop adds nothing and provided holds only LibraryInfo.
            // The self-dependency check then compares the Context interface with that set.
            val interfaces = arrayOf<Class<*>>()
            val provided = HashSet<Any>()
            val dependencies = HashSet<Any>()
            provided.add(Qualified.unqualified(LibraryInfo::class.java))
            for (type in interfaces) {
                com.google.firebase.components.Preconditions.checkNotNull(type, "Null interface")
                provided.add(Qualified.unqualified(type))
            }
            val contextDependency = Dependency.required(Context::class.java)
            if (provided.contains(contextDependency.getInterface())) {
                throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
            }
            // Context is the only required dependency. The factory gets the tag and the reader
            // that extracts a version from a Context.
            dependencies.add(contextDependency)
            return ComponentSpec(
                null,
                HashSet(provided),
                HashSet(dependencies),
                0,
                1,
                VersionFactory(2, tag, reader),
                HashSet<Any>()
            )
        }
        fun initNotificationDelegation(context: Context) {
            val sharedPreferences =
                SharedHelpers.preferences(context)
            // This guard skips everything once the flag is true. This method never writes the flag
            // itself.
            if (sharedPreferences.getBoolean("proxy_notification_initialized", false)) {
                return
            }

            // Determine if notification delegation is enabled through AndroidManifest. Default is true.
            val delegationEnabled: Boolean = try {
                val appContext = context.applicationContext
                val pm = appContext.packageManager
                if (pm != null) {
                    val manifestMetadata =
                        pm.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
                    if (manifestMetadata != null) {
                        if (manifestMetadata.metaData != null &&
                            manifestMetadata.metaData.containsKey(DELEGATE_NOTIFICATION_META_TAG)
                        ) {
                            manifestMetadata.metaData.getBoolean(DELEGATE_NOTIFICATION_META_TAG)
                        } else {
                            true
                        }
                    } else {
                        true
                    }
                } else {
                    true
                }
            } catch (e: PackageManager.NameNotFoundException) {
                true
            }
            // On Android 10 (Q) and later, NotificationDelegationTask runs synchronously on the
            // calling thread with the manifest setting and a new TaskCompletionSource. Older
            // versions run no delegation task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val source = TaskCompletionSource<Void>()
                NotificationDelegationTask(context, delegationEnabled, source).run()
            } else {
                forResult(null)
            }
        }

            /**
             * Returns true for every byte above -65, which means 0 through 127 and -64 through -1.
             * Bytes from -128 through -65 give false.
             */
            fun isAsciiByte(b: Byte): Boolean {
                return b > -65
            }

        fun interleave(first: String, second: String): String {
            // first must be as long as second or exactly one character longer. For example, "ace"
            // and "bd" give a difference of 1 and the result "abcde". "ab" and "abc" give -1 and
            // throw.
            val difference = first.length - second.length
            if (difference < 0 || difference > 1) {
                throw IllegalArgumentException("Invalid input received")
            }

            val builder = StringBuilder(first.length + second.length)
            for (index in first.indices) {
                builder.append(first[index])
                if (index < second.length) {
                    builder.append(second.get(index))
                }
            }
            return builder.toString()
        }


        fun CoroutineContext.plusContext(context: CoroutineContext): CoroutineContext {

            // Adding EmptyCoroutineContext returns the receiver unchanged. Otherwise each element
            // of context is folded onto this, starting from this, with ContextCombiner(1) as the
            // combining function.
            return if (context === EmptyCoroutineContext) this
            else context.fold(this, ContextCombiner(1)) as CoroutineContext

        }
    }

    open fun createClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        connected: GoogleApiClient.ConnectionCallbacks,
        failed: GoogleApiClient.OnConnectionFailedListener
    ): Api.Client {
        // The failure callback must also be a ConnectionCallbacks instance, or the cast throws
        // ClassCastException.
        return buildClient(context, looper, settings, options, connected as ConnectionCallbacks, failed as ConnectionCallbacks)
    }

    open fun buildClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        connected: ConnectionCallbacks,
        failed: ConnectionCallbacks
    ): Api.Client {
        // This default only throws, so createClient works only in subclasses that override
        // buildClient.
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    /**
     * This method and the four abstract methods below leave the updating of a SettableResult's
     * listeners, value and waiters, and of a WaiterNode's next link and thread, to subclasses.
     */
    abstract fun updateListeners(future: SettableResult, listener: ResultListener): Boolean

    abstract fun updateValue(future: SettableResult, expected: Any?, update: Any?): Boolean

    abstract fun updateWaiters(future: SettableResult, expected: WaiterNode?, update: WaiterNode?): Boolean

    abstract fun setNext(waiter: WaiterNode, next: WaiterNode?)

    abstract fun setThread(waiter: WaiterNode, thread: Thread?)

}
