package app.tagged

import android.content.Context
import android.os.Handler
import android.view.ActionMode
import android.view.Menu
import android.view.View
import androidx.core.provider.FontsContractCompat
import androidx.work.impl.WorkDatabase_Impl
import app.profile.TypedHolder
import auth.AuthError
import auth.AuthResult
import auth.AuthSettings
import auth.AuthorizationCallback
import auth.ExchangeCallback
import auth.TokenResult
import bounds.BoundsCheck
import bounds.BoundsSource
import bounds.InsetLayoutParams
import com.google.gson.InstanceCreator
import com.google.gson.internal.`$Gson$Types`
import com.google.gson.internal.ObjectConstructor
import com.google.gson.reflect.TypeToken
import compat.ModeAnimationListener
import compat.WindowDelegate
import database.SqlProgram
import database.SqlQuery
import defaults.DefaultFactory
import fallback.FallbackConstructor
import fonts.FontCallback
import java.lang.reflect.AccessibleObject
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.EnumSet
import java.util.IdentityHashMap
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.locks.ReentrantLock
import menus.MenuWrapper
import menus.SupportMenu
import modes.BaseActionMode
import plugin.AuthPlugin
import plugin.ExchangeArgs
import reflection.ReflectionHelper
import util.ContactUtils
import wrappers.CallbackHolder

/**
 * One class serves several roles chosen by tag, and payload and extra hold different types in each
 * role. Each method casts them to the types its role set up, so calling a method for another role
 * throws ClassCastException.
 */
class TaggedHolder : SqlQuery, AuthorizationCallback, ExchangeCallback {

    @JvmField
    var tag: Int = 0

    @JvmField
    var payload: Any? = null

    @JvmField
    var extra: Any? = null

    fun createConstructor(a: TypeToken<*>): ObjectConstructor<*> {

        val type = a.type
        val publicRawType = a.rawType

        // A creator registered for the exact type, else for its raw type, makes the instances.
        val instanceCreators = payload as HashMap<Any?, Any?>
        val creator = (instanceCreators[type] ?: instanceCreators[publicRawType]) as InstanceCreator<*>?
        if (creator != null) {
            return ObjectConstructor { creator.createInstance(type) }
        }

        var defaultConstructor: TypedHolder? = null
        try {
            val declaredConstructor: AccessibleObject = publicRawType.getDeclaredConstructor()
            // An inaccessible no-argument constructor is made accessible before it is wrapped, so
            // a private constructor is still used.
            if (!declaredConstructor.isAccessible) {
                (extra as ReflectionHelper).makeAccessible(declaredConstructor)
            }
            defaultConstructor = TypedHolder(16, declaredConstructor)
        } catch (e: NoSuchMethodException) {
            // No no-argument constructor; fall through to the defaults below.
        }
        // A no-argument constructor always wins over the collection and map defaults below.
        if (defaultConstructor != null) {
            return defaultConstructor
        }

        val constructor: ObjectConstructor<*>?

        // Default implementations for collection and map types
        if (Collection::class.java.isAssignableFrom(publicRawType)) {
            constructor = if (SortedSet::class.java.isAssignableFrom(publicRawType)) {
                DefaultFactory(24)
            } else if (EnumSet::class.java.isAssignableFrom(publicRawType)) {
                TypedHolder(17, type)
            } else if (Set::class.java.isAssignableFrom(publicRawType)) {
                DefaultFactory(25)
            } else if (Queue::class.java.isAssignableFrom(publicRawType)) {
                DefaultFactory(26)
            } else {
                DefaultFactory(27)
            }
        } else if (Map::class.java.isAssignableFrom(publicRawType)) {
            constructor =
                if (ConcurrentNavigableMap::class.java.isAssignableFrom(publicRawType)) {
                    DefaultFactory(28)
                } else if (ConcurrentMap::class.java.isAssignableFrom(publicRawType)) {
                    DefaultFactory(20)
                } else if (SortedMap::class.java.isAssignableFrom(publicRawType)) {
                    DefaultFactory(21)
                } else if (type is ParameterizedType && !String::class.java.isAssignableFrom(
                        `$Gson$Types`.getRawType(`$Gson$Types`.canonicalize(type.actualTypeArguments[0])))
                ) {
                    DefaultFactory(22)
                } else {
                    DefaultFactory(23)
                }
        } else {
            constructor = null
        }

        if (constructor != null) {
            return constructor
        }
        // Types that have no usable constructor and are neither collections nor maps go to the
        // fallback with both the raw type and the full type.
        return FallbackConstructor(publicRawType, type)

    }

    /**
     * This general constructor sets no defaults for any tag, so the caller must pass the payload
     * and extra that the tag expects.
     */
    constructor(extra: Any?, tag: Int, payload: Any?) {
        this.tag = tag
        this.extra = extra
        this.payload = payload
    }

    constructor(query: String, bindArgs: Array<Any?>?) {
        tag = 5
        payload = query
        extra = bindArgs
    }

    /**
     * Using an identity-based set means members are compared by reference, not by equals.
     */
    constructor(database: WorkDatabase_Impl) {
        tag = 3
        payload = database
        extra = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
    }

    /**
     * Only tag 4 gets a lock and a map. Any other tag leaves payload and extra null.
     */
    constructor(tag: Int) {
        this.tag = tag
        when (tag) {
            4 -> {
                payload = ReentrantLock()
                extra = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * A query without bind arguments stores null, which is passed on unchanged to bindArgs.
     */
    constructor(query: String) : this(query, null)

    constructor(callback: FontCallback, handler: Handler) {
        tag = 0
        payload = callback
        extra = handler
    }

    constructor(instanceCreators: HashMap<*, *>) {
        tag = 6
        extra = ReflectionHelper.instance
        payload = instanceCreators
    }

    constructor(source: BoundsSource) {
        tag = 1
        payload = source
        val check = BoundsCheck()
        check.flags = 0
        extra = check
    }

    override fun toString(): String {
        when (tag) {
            6 -> return (payload as HashMap<*, *>).toString()
            else -> return super.toString()
        }
    }

    override fun sql(): String {
        return payload as String
    }

    override fun bind(statement: SqlProgram) {
        ContactUtils.bindArgs(statement, extra as Array<Any?>?)
    }

    override fun onAuthorized(authorizationResult: AuthResult?, authorizationError: AuthError?) {
        val jobProxy = extra as AuthPlugin
        if (authorizationResult != null) {
            val command = payload as AuthSettings
            // An error is used only when there is no result. A null result is treated as failure,
            // and then authorizationError must be non-null or the !! throws.
            jobProxy.startExchange(AuthPlugin.prepareExchange(jobProxy, authorizationResult, command))
        } else {
            jobProxy.finishWithError(
                "authorize_and_exchange_code_failed",
                "Failed to authorize: "
                    + "[error: " + authorizationError!!.error + ", "
                    + "description: " + authorizationError.errorDescription + "]",
                authorizationError
            )
        }
    }

    override fun onExchanged(
        exchangeResult: TokenResult?,
        exchangeError: AuthError?
    ) {
        // Tag 8 passes ExchangeArgs on to the exchange handler. Every other tag expects a
        // CallbackHolder and the token handler.
        when (tag) {
            8 -> {
                val jobProxy = extra as AuthPlugin

                if (exchangeError == null) {
                    jobProxy.handleExchangeResult(exchangeResult, payload as ExchangeArgs)
                } else {
                    AuthPlugin.finishWithAuthError(jobProxy, exchangeError)
                }
            }
            else -> {
                val jobProxy = extra as AuthPlugin

                if (exchangeError == null) {
                    jobProxy.handleTokenResult(exchangeResult, payload as CallbackHolder)
                } else {
                    AuthPlugin.finishWithAuthError(jobProxy, exchangeError)
                }
            }
        }
    }

    /**
     * The callback's destroy hook runs before the mode views are torn down, so the callback still
     * sees the mode while it is active.
     */
    fun finishActionMode(actionMode: BaseActionMode) {
        val proxy = payload as CallbackHolder

        (proxy.callback as ActionMode.Callback).onDestroyActionMode(proxy.wrap(actionMode))

        // Clear out the action mode views as well.
        val decor = this.extra as WindowDelegate
        // A pending popup show is cancelled so it cannot appear after the mode has ended.
        if (decor.modePopup != null) {
            decor.window.decorView.removeCallbacks(decor.showPopup)
        }
        if (decor.modeView != null) {
            val previous = decor.fadeAnimator
            // Any running fade is cancelled first so that two animators never drive the same view.
            if (previous != null) previous.cancel()

            val anim = decor.modeView.animate()
            anim.alpha(0f)
            decor.fadeAnimator = anim
            anim.setListener(ModeAnimationListener(2, this))
        }
        decor.activeMode = null

        decor.contentRoot.requestApplyInsets()
    }

    fun prepareActionMode(actionMode: BaseActionMode, menu: Menu): Boolean {
        val decor = extra as WindowDelegate

        decor.contentRoot.requestApplyInsets()

        val proxy = this.payload as CallbackHolder
        val cb = proxy.callback as ActionMode.Callback
        val wrappedActionMode = proxy.wrap(actionMode)
        val menus = proxy.menus
        // Wrapped menus are cached per menu, so repeated prepare calls reuse one wrapper instead
        // of allocating a new one.
        var wrappedMenu = menus.getOrDefault(menu, null) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(proxy.context as Context, menu as SupportMenu)
            menus.put(menu, wrappedMenu)
        }

        return cb.onPrepareActionMode(wrappedActionMode, wrappedMenu)
    }

    fun findChildInRange(
        fromIndex: Int,
        toIndex: Int,
        preferredFlags: Int,
        acceptableFlags: Int
    ): View? {
        val helper = this.extra as BoundsCheck
        val tuple = this.payload as BoundsSource

        // The range is the padded content area along the orientation. For example, width 100 with
        // paddingLeft 8 and paddingRight 8 gives 8..92.
        var rangeStart: Int
        var rangeEnd: Int
        when (tuple.kind) {
            0 -> {
                rangeStart = tuple.layout.paddingLeft()
                rangeEnd = tuple.layout.width - tuple.layout.paddingRight()
            }
            else -> {
                rangeStart = tuple.layout.paddingTop()
                rangeEnd = tuple.layout.height - tuple.layout.paddingBottom()
            }
        }
        // The scan goes from fromIndex toward toIndex, excluding toIndex, in either direction.
        // When fromIndex equals toIndex, no child is examined and null is returned.
        val next = if (toIndex > fromIndex) 1 else -1
        var acceptableMatch: View? = null

        var i = fromIndex
        while (i != toIndex) {
            // Child bounds including insets and margins along the orientation
            val child = tuple.layout.childAt(i)

            val childStart: Int
            val childEnd: Int
            val params: InsetLayoutParams
            val startMargin: Int
            val endMargin: Int
            when (tuple.kind) {
                0 -> {
                    params = child.layoutParams as InsetLayoutParams
                    childStart = child.left - params.insets.left
                    childEnd = child.right + params.insets.right
                    startMargin = params.leftMargin
                    endMargin = params.rightMargin
                }
                else -> {
                    params = child.layoutParams as InsetLayoutParams
                    childStart = child.top - params.insets.top
                    childEnd = child.bottom + params.insets.bottom
                    startMargin = params.topMargin
                    endMargin = params.bottomMargin
                }
            }
            // The child's extent grows by its insets and then its margins. For example, left 10,
            // inset 2 and margin 4 give a start of 4.
            val finalEnd = childEnd + endMargin
            // Fill out the bounds check
            helper.rangeStart = rangeStart
            helper.rangeEnd = rangeEnd
            helper.childStart = childStart - startMargin
            helper.childEnd = finalEnd

            // A zero flag set skips that test. A preferred match returns at once, while an
            // acceptable match only updates the candidate.
            if (preferredFlags != 0) {
                helper.flags = preferredFlags
                if (helper.matches()) {
                    return child
                }
            }

            if (acceptableFlags != 0) {
                helper.flags = acceptableFlags
                if (helper.matches()) {
                    // The last acceptable child in scan order is kept, since later matches
                    // overwrite earlier ones.
                    acceptableMatch = child
                }
            }
            i += next
        }
        return acceptableMatch
    }

    fun dispatchTypeface(result: TypefaceResult) {
        val cb = this.extra as Handler
        val callback = this.payload as FontCallback
        // Status 0 delivers the typeface. Any other status delivers only the status code. Both are
        // posted to the handler's thread instead of being called directly.
        if (result.status == FontsContractCompat.FontRequestCallback.RESULT_OK) {
            val typeface = result.typeface
            cb.post(CallbackRunnable(callback, 0, typeface))
        } else {
            cb.post(StatusRunnable(callback, result.status))
        }
    }

}
