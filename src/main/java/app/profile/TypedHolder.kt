/*
 * Bundles many unrelated callback and helper roles in one class, built from a kind code and one
 * untyped proxy object that each method casts to the type it needs. Proxy can be a menu presenter,
 * cascading popup or action menu view for the menu callbacks, an auth result handler for tokens,
 * or an install receiver for profile results. It can also be a DataStore, a state flow of
 * DataStore states, a ClassLoader for window layout listeners, a migration map, or a constructor
 * or EnumSet type for construct. Constructors pick the kind and the starting proxy, and only
 * construct looks at kind, so a method called while proxy holds another type throws on its cast.
 * The companion's two helpers use no instance state.
 */
package app.profile

import android.app.Activity
import android.content.ClipDescription
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.SparseIntArray
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.datastore.core.Data
import androidx.datastore.core.DataStore
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.datastore.preferences.core.PreferencesTransform
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import androidx.window.core.ConsumerHandler
import androidx.window.core.Subscription
import auth.TokenCallback
import auth.TokenError
import auth.TokenResult
import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor
import inputcontent.FallbackContentInfo
import inputcontent.PlatformContentInfo
import installer.InstallResultCallback
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.EnumSet
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlowImpl
import kotlinx.coroutines.flow.internal.NULL
import menu.CascadingPopup
import menu.MenuBuilderCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.MenuPresenterCallback
import menu.SubMenuModel
import menu.SubmenuHoverRunnable
import migration.DatabaseMigration
import plugin.AuthResultHandler
import widget.MenuHoverListener
import widget.MenuItemClickListener
import widget.MenuPresenter

class TypedHolder : InstallResultCallback, DataStore, ObjectConstructor<Any?>, MenuHoverListener,
    MenuPresenterCallback, MenuBuilderCallback, MenuItemClickListener, TokenCallback {
    /**
     * Read only by construct, where 16 selects constructor invocation and any other value the
     * EnumSet path.
     */
    @JvmField
    val kind: Int

    /**
     * Mutable and the only instance state; every method except logCompressedProfile and
     * onPanelOpened casts it, so each works only while proxy holds the type it expects.
     */
    @JvmField
    var proxy: Any? = null

    /**
     * The caller pairs a kind with whatever object the intended methods will cast proxy to.
     */
    constructor(kind: Int, proxy: Any?) {
        this.kind = kind
        this.proxy = proxy
    }

    /**
     * Kind 10 with an AtomicBoolean initialised to value.
     */
    constructor(value: Boolean) {
        this.kind = 10
        this.proxy = AtomicBoolean(value)
    }

    /**
     * Kind 1, wrapping the URIs and description in PlatformContentInfo from API 25 (N_MR1) up and
     * in FallbackContentInfo below it.
     */
    constructor(contentUri: Uri?, description: ClipDescription?, linkUri: Uri?) {
        this.kind = 1
        this.proxy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            PlatformContentInfo(contentUri, description, linkUri)
        } else {
            FallbackContentInfo(contentUri, description, linkUri)
        }
    }

    /**
     * Initial proxy per kind: 8 is a counter at 0, 9 a flow starting at UnInitialized, 13 an empty map for
     * addMigrations. Kinds 7 and 14 start with null; any other kind gets a SparseIntArray.
     */
    constructor(kind: Int) {
        this.kind = kind
        proxy = when (kind) {
            7 -> null
            8 -> AtomicInteger(0)
            9 -> StateFlowImpl(UnInitialized)
            13 -> LinkedHashMap<Any?, Any?>()
            14 -> null
            else -> SparseIntArray()
        }
    }

    /**
     * A closing submenu first closes its whole root menu with close(false); the close is then
     * passed on to the presenter's callback, if it has one, with the original arguments.
     */
    override fun onPanelClosed(menu: MenuModel, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val presenter = this.proxy as MenuPresenter
        presenter.callback?.onPanelClosed(menu, allMenusAreClosing)
    }

    /**
     * A non-null result wins even if error is also set; otherwise error must be non-null or the !!
     * throws, and its error and description fill the message while the error object goes along as
     * details.
     */
    override fun onTokenResult(result: TokenResult?, error: TokenError?) {
        val handler = this.proxy as AuthResultHandler
        if (result != null) {
            handler.success(AuthResultHandler.tokenResult(handler, result, null))
            return
        }
        handler.error("token_failed", "Failed to get token: [error: ${error!!.error}, description: ${error.errorDescription}]", error)
    }

    /**
     * False for the presenter's own top menu; for any other menu the presenter's callback decides,
     * and a missing callback gives false.
     */
    override fun onNavigationItem(menu: MenuModel): Boolean {
        val presenter = this.proxy as MenuPresenter
        if (menu === presenter.menu) {
            return false
        }
        (menu as SubMenuModel).menuItem
        return presenter.callback?.onNavigationItem(menu) ?: false
    }

    /**
     * Drops every pending message posted with this menu as token, including the delayed submenu
     * runnable from onMenuItemAction.
     */
    override fun onMenuItemHoverExit(menu: MenuModel, item: MenuItem) {
        (this.proxy as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Wraps the transform in PreferencesTransform and delegates to the proxied DataStore, passing
     * the continuation through unchanged.
     */
    override fun updateData(transform: (Any?, Continuation<Any?>) -> Any?, continuation: Continuation<Any?>): Any? {
        return (proxy as DataStore).updateData(PreferencesTransform(transform, null), continuation)
    }

    /**
     * Returns false whenever it returns, so the item is never reported as handled here.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val listener = (this.proxy as ActionMenuView).onMenuItemClickListener
        if (listener != null) {
            (listener as TypedHolder).proxy as Toolbar
        }
        return false
    }

    override fun onPanelOpened(menu: MenuModel) {}

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResultCode(code: Int, data: Any?) {
        val message: String
        // Maps each known ProfileInstaller result constant to its own name for the log line.
        when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> message = "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> message = "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> message = "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> message = "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> message = "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> message = "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> message = ""
        }
        // Only codes 6, 7 and 8 are logged as errors, with data as the throwable; the rest log
        // at debug. An unknown code logs an empty message.
        if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION || code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            // data must be a Throwable or null here, or the cast throws.
            Log.e("ProfileInstaller", message, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (this.proxy as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Kind 16 calls the no-argument Constructor held in proxy; any other kind builds an empty
     * EnumSet for the enum named by the first type argument of the Type held in proxy.
     */
    override fun construct(): Any? {
        when (kind) {
            16 -> {
                val ctor = proxy as Constructor<*>
                // Instantiation failures and exceptions thrown by the constructor become
                // RuntimeException, the latter unwrapped to the constructor's own exception;
                // access errors become AssertionError.
                try {
                    return ctor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke $ctor with no args", e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException("Failed to invoke $ctor with no args", e.targetException)
                } catch (e: IllegalAccessException) {
                    throw AssertionError(e)
                }
            }
            else -> {
                val type = proxy as Type
                // E.g. EnumSet<Color> yields an empty set of Color; a raw EnumSet or an argument
                // that is a type variable, as in EnumSet<T>, is rejected with JsonIOException.
                if (type !is ParameterizedType) {
                    throw JsonIOException("Invalid EnumSet type: $type")
                }
                val elementType = type.actualTypeArguments[0]
                if (elementType !is Class<*>) {
                    throw JsonIOException("Invalid EnumSet type: $type")
                }
                @Suppress("UNCHECKED_CAST")
                return EnumSet.noneOf(elementType as Class<Nothing>)
            }
        }
    }

    override fun data(): Flow {
        return (proxy as DataStore).data()
    }

    /**
     * Needs proxy to be the map made for kind 13. Indexes migrations by start version, then by end
     * version in a TreeMap so ends stay sorted; e.g. 1→2 and 1→3 share the start-1 map {2, 3}. A
     * later migration with the same start and end replaces the earlier one after a warning.
     */
    fun addMigrations(vararg migrations: DatabaseMigration) {
        for (migration in migrations) {
            val startVersion = migration.startVersion
            val endVersion = migration.endVersion
            @Suppress("UNCHECKED_CAST")
            val byStart = proxy as LinkedHashMap<Int, TreeMap<Int, DatabaseMigration>>
            var targets = byStart[startVersion]
            if (targets == null) {
                targets = TreeMap()
                byStart[startVersion] = targets
            }
            if (targets.containsKey(endVersion)) {
                Log.w("ROOM", "Overriding migration " + targets[endVersion] + " with " + migration)
            }
            targets[endVersion] = migration
        }
    }

    /**
     * Cancels all pending popup messages, then looks for the menu among the showing menus by
     * identity. If found, it schedules a SubmenuHoverRunnable 200 ms later with the next showing
     * menu, using menu as token so onMenuItemHoverExit can cancel it; an unlisted menu leaves
     * nothing scheduled.
     */
    override fun onMenuItemAction(menu: MenuModel, item: MenuItemModel) {
        val popup = this.proxy as CascadingPopup
        val handler = popup.handler
        handler.removeCallbacksAndMessages(null)
        val list = popup.showingMenus
        val size = list.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === list[index].menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // E.g. a menu at index 1 of 3 passes list[2], while one at index 2 passes null.
        index++
        val next = if (index < list.size) list[index] else null
        handler.postAtTime(SubmenuHoverRunnable(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Builds a dynamic Consumer proxy through the proxied ClassLoader, with calls on it handled by
     * ConsumerHandler, and registers it on component by reflection. It returns a Subscription
     * holding the remove method, the component and that same consumer, so the identical object can
     * later be unregistered. component must expose both methods publicly or getMethod throws
     * NoSuchMethodException.
     */
    fun addWindowLayoutListener(
        component: Any,
        consumerType: KClass<*>,
        activity: Activity,
        layoutStateChangeCallback: (Any?) -> Unit,
    ): Subscription {
        val handler = ConsumerHandler(consumerType, layoutStateChangeCallback)
        val valueConsumerProxy = Proxy.newProxyInstance(proxy as ClassLoader, arrayOf(getConsumerClass()), handler)
        component.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, getConsumerClass())
            .invoke(component, activity, valueConsumerProxy)
        val removeMethod = component.javaClass.getMethod("removeWindowLayoutInfoListener", getConsumerClass())
        return Subscription(removeMethod, component, valueConsumerProxy)
    }

    fun currentState(): State? {
        val flow = proxy as StateFlowImpl
        // Reads the flow's stored value directly instead of collecting the flow.
        val value = StateFlowImpl.STATE.get(flow)
        // The sentinel NULL means no value yet and is reported as null.
        return (if (value === NULL) null else value) as State?
    }

    fun updateState(newState: State) {
        // Loops until flow.compareAndSet succeeds against the exact value read. A ReadException or
        // UnInitialized state is replaced; a Data only when newState.version is greater; a Final is
        // kept; other states throw.
        val flow = proxy as StateFlowImpl
        var current: Any?
        var next: Any?
        do {
            current = StateFlowImpl.STATE.get(flow)
            next = NULL
            // NULL marks an empty flow; it is read as null for the state check, then restored
            // before compareAndSet so the comparison is made against the value actually stored.
            if (current === next) {
                current = null
            }
            var state = current as State?
            if (if (state is ReadException) false else state != UnInitialized) {
                if (state !is Data) {
                    if (state !is Final) {
                        throw NoWhenBranchMatchedException()
                    }
                } else if (newState.version > state.version) {
                    state = newState
                }
            } else {
                state = newState
            }
            if (current == null) {
                current = next
            }
            if (state != null) {
                next = state
            }
        } while (!flow.compareAndSet(current, next))
    }

    @Throws(ClassNotFoundException::class)
    fun getConsumerClass(): Class<*> {
        return (proxy as ClassLoader).loadClass("java.util.function.Consumer")
    }

    companion object {

        @JvmStatic
        fun getTransportNames(networkCapabilities: NetworkCapabilities?): ArrayList<String> {
            val result = arrayListOf<String>()
            return if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // Several transports can be listed together, e.g. wifi and vpn; wifi and wifi aware
                // both count as wifi.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    result.add("wifi")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    result.add("ethernet")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result.add("vpn")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result.add("mobile")
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    result.add("bluetooth")
                }
                // Internet with none of the transports checked above yields ["other"].
                if (result.isEmpty() && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    result.add("other")
                }
                if (result.isEmpty()) {
                    result.add("none")
                }
                result
            } else {
                result.add("none")
                result
            }
        }

        @JvmStatic
        fun countChunks(total: Int, perChunk: Int): Int {
            var inChunk = 0
            var chunks = 0
            for (i in 0 until total) {
                inChunk += 1
                if (inChunk == perChunk) {
                    chunks += 1
                    inChunk = 0
                } else if (inChunk > perChunk) {
                    chunks += 1
                    inChunk = 1
                }
            }
            if (inChunk + 1 > perChunk) {
                chunks += 1
            }
            return chunks
        }
    }
}
