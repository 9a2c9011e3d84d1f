package contacts.plugin

import android.content.Context
import app.accounts.AccountLookupHandler
import app.accounts.AccountsHandler
import app.blocking.BlockNumbersHandler
import app.blocking.GetBlockedNumbersHandler
import app.blocking.IsNumberBlockedHandler
import app.blocking.UnblockNumbersHandler
import app.contacts.ContactsBatchHandler
import app.contacts.DeleteContactHandler
import app.contacts.DeleteContactsHandler
import app.contacts.GetContactHandler
import app.contacts.GetContactsHandler
import app.contacts.SingleContactInsertHandler
import app.contacts.UpdateContactHandler
import app.contacts.UpdateContactsHandler
import app.groups.GetGroupHandler
import app.groups.GroupListHandler
import app.groups.GroupMembershipAdder
import app.groups.GroupsByContactHandler
import app.groups.RemoveContactsHandler
import app.groups.RenameGroupHandler
import core.BaseChannelHandler
import core.ChannelHandlerProvider
import permission.ContactPermissionHandler
import provider.HandlerMapProvider
import java.util.concurrent.ExecutorService

/** The handlers of the "contacts" channel, by method name. */
class ContactsHandlers(context: Context, executor: ExecutorService) : ChannelHandlerProvider() {
    /**
     * Public so the plug-in can give it the activity binding it checks permission rationales against.
     */
    val permissionHandler = ContactPermissionHandler(context, executor)

    /**
     * Keys are the method names callers send; each maps to one handler instance for the registry's
     * lifetime. "getProfile" is the profile's "get" of HandlerMapProvider's variant 1.
     */
    val handlerMap: Map<String, BaseChannelHandler> = mapOf(
        "get" to GetContactHandler(context, executor),
        "getAll" to GetContactsHandler(context, executor),
        "getProfile" to HandlerMapProvider(context, executor, 1).getHandlers().getValue("get"),
        "insert" to SingleContactInsertHandler(context, executor),
        "insertAll" to ContactsBatchHandler(context, executor),
        "update" to UpdateContactHandler(context, executor),
        "updateAll" to UpdateContactsHandler(context, executor),
        "delete" to DeleteContactHandler(context, executor),
        "deleteAll" to DeleteContactsHandler(context, executor),
        "getGroups" to GroupListHandler(context, executor),
        "getGroup" to GetGroupHandler(context, executor),
        "renameGroup" to RenameGroupHandler(context, executor),
        "addToGroup" to GroupMembershipAdder(context, executor),
        "removeFromGroup" to RemoveContactsHandler(context, executor),
        "getGroupsOf" to GroupsByContactHandler(context, executor),
        "getAccounts" to AccountsHandler(context, executor),
        "getDefaultAccount" to AccountLookupHandler(context, executor),
        "block" to BlockNumbersHandler(context, executor),
        "unblock" to UnblockNumbersHandler(context, executor),
        "isBlocked" to IsNumberBlockedHandler(context, executor),
        "getBlocked" to GetBlockedNumbersHandler(context, executor),
        "permission" to permissionHandler,
    )

    /**
     * Returns the same map on every call, so each method keeps one handler instance.
     * ContactsPlugin reads handlerMap directly, so changes made only in an override here are not
     * seen by it. "pick" is absent because the plug-in answers it itself. Building the map also
     * builds every handler of HandlerMapProvider variant 1, and getValue throws at construction if
     * it has no "get".
     */
    override fun getHandlers(): Map<String, BaseChannelHandler> = handlerMap
}
