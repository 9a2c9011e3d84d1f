package contacts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentValues
import android.net.Uri
import android.telephony.TelephonyManager
import host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupsAccountsBlockingTest {
    private lateinit var dart: DartSide
    private val google = mapOf("type" to "com.google", "name" to "ann@example.com")
    private val work = mapOf("type" to "org.example", "name" to "work")

    private fun insert(path: String, vararg values: Pair<String, Any>): String {
        // Every value is put as a string, numbers included.
        val row = ContentValues().apply { values.forEach { (key, value) -> put(key, value.toString()) } }
        // Answers the new row's id, the last segment of the inserted URI.
        return dart.activity.contentResolver.insert(Uri.parse("content://com.android.contacts/$path"), row)!!.lastPathSegment!!
    }

    private fun group(title: String, account: Map<String, String>, vararg flags: Pair<String, Any>) =
        insert("groups", "title" to title, "account_type" to account.getValue("type"), "account_name" to account.getValue("name"), *flags)

    private fun contact(name: String, account: Map<String, String>): String {
        // The raw contact id is used as the contact id in these tests.
        val raw = insert("raw_contacts", "account_type" to account.getValue("type"), "account_name" to account.getValue("name"))
        insert("data", "raw_contact_id" to raw, "mimetype" to "vnd.android.cursor.item/name", "data1" to name)
        return raw
    }

    private fun member(contactId: String, groupId: String) =
        insert("data", "raw_contact_id" to contactId, "mimetype" to "vnd.android.cursor.item/group_membership", "data1" to groupId)

    private fun call(method: String, arguments: Map<String, Any?>? = null) = dart.call("contacts", method, arguments)

    private fun titles(answer: DartSide.Answer) = (answer.value as List<*>).map { (it as Map<*, *>)["name"] }

    private lateinit var friends: String
    private lateinit var colleagues: String
    private lateinit var bob: String
    private lateinit var carol: String
    private lateinit var dave: String

    @Before
    fun setUp() {
        // Made in @Before so each test starts with only these two groups and three contacts.
        dart = DartSide()
        friends = group("Friends", google)
        colleagues = group("Colleagues", work)
        bob = contact("Bob", google)
        carol = contact("Carol", google)
        dave = contact("Dave", work)
    }

    @Test
    fun getGroupsListsVisibleGroupsByTitleWithCountsAndAnAccountFilter() {
        val starred = group("Starred", google, "favorites" to 1)
        group("Hidden", google, "group_visible" to 0)
        group("My contacts", google, "auto_add" to 1)
        group("Gone", google, "deleted" to 1)
        member(bob, friends)
        member(carol, friends)
        member(bob, starred)
        // Favorites, invisible, auto-add and deleted groups are left out, so Bob's membership in
        // Starred is never listed; the rest are sorted by title.
        val all = call("getGroups", mapOf("withContactCount" to true)).value as List<*>
        assertEquals(
            listOf(
                mapOf("name" to "Colleagues", "id" to colleagues, "account" to work, "contactCount" to 0),
                mapOf("name" to "Friends", "id" to friends, "account" to google, "contactCount" to 2),
            ),
            all,
        )
        assertEquals(listOf("Colleagues"), titles(call("getGroups", mapOf("accounts" to listOf(work)))))
        // An account without a name filters nothing.
        assertEquals(listOf("Colleagues", "Friends"), titles(call("getGroups", mapOf("accounts" to listOf(mapOf("type" to "org.example"))))))
    }

    @Test
    fun getGroupAnswersTheGroupOrNullWhenMissing() {
        member(bob, friends)
        assertEquals(
            mapOf("name" to "Friends", "id" to friends, "account" to google, "contactCount" to 1),
            call("getGroup", mapOf("groupId" to friends, "withContactCount" to true)).value,
        )
        // Without withContactCount there is no contactCount key.
        assertEquals(mapOf("name" to "Colleagues", "id" to colleagues, "account" to work), call("getGroup", mapOf("groupId" to colleagues)).value)
        val missing = call("getGroup", mapOf("groupId" to "99"))
        // A missing group is a success with a null value, not an error.
        assertNull(missing.errorCode)
        assertNull(missing.value)
    }

    @Test
    fun renameGroupRenamesAndAMissingGroupAnswersAnError() {
        assertNull(call("renameGroup", mapOf("groupId" to friends, "name" to "Close friends")).errorCode)
        assertEquals("Close friends", (call("getGroup", mapOf("groupId" to friends)).value as Map<*, *>)["name"])
        // Unlike getGroup, renaming a missing group answers an error.
        assertEquals("flutter_contacts_error", call("renameGroup", mapOf("groupId" to "99", "name" to "Nobody")).errorCode)
    }

    @Test
    fun addToGroupAddsEachContactOrNoneWhenOneLacksTheGroupsAccount() {
        assertNull(call("addToGroup", mapOf("groupId" to friends, "contactIds" to listOf(bob, carol))).errorCode)
        assertEquals(listOf("Friends"), titles(call("getGroupsOf", mapOf("contactId" to carol))))
        // Carol has no raw contact in Colleagues' account: Dave is not added either.
        val mixed = call("addToGroup", mapOf("groupId" to colleagues, "contactIds" to listOf(dave, carol)))
        // The call fails as a whole, so Dave, who has the account, is not added either.
        assertEquals("flutter_contacts_error", mixed.errorCode)
        assertEquals(emptyList<Any>(), call("getGroupsOf", mapOf("contactId" to dave)).value)
        assertEquals("flutter_contacts_error", call("addToGroup", mapOf("groupId" to "99", "contactIds" to listOf(bob))).errorCode)
    }

    @Test
    fun removeFromGroupRemovesOnlyTheNamedContactsFromThatGroup() {
        val family = group("Family", google)
        member(bob, friends)
        member(carol, friends)
        member(bob, family)
        assertNull(call("removeFromGroup", mapOf("groupId" to friends, "contactIds" to listOf(bob))).errorCode)
        // Only the Friends membership goes; Bob stays in Family.
        assertEquals(listOf("Family"), titles(call("getGroupsOf", mapOf("contactId" to bob))))
        assertEquals(listOf("Friends"), titles(call("getGroupsOf", mapOf("contactId" to carol))))
    }

    @Test
    fun getGroupsOfListsAContactsVisibleGroupsByTitle() {
        val hidden = group("Hidden", google, "group_visible" to 0)
        val family = group("Family", google)
        member(bob, friends)
        // Membership in an invisible group is not listed.
        member(bob, hidden)
        member(bob, family)
        assertEquals(
            listOf(mapOf("name" to "Family", "id" to family, "account" to google), mapOf("name" to "Friends", "id" to friends, "account" to google)),
            call("getGroupsOf", mapOf("contactId" to bob)).value,
        )
        assertEquals(emptyList<Any>(), call("getGroupsOf", mapOf("contactId" to dave)).value)
    }

    @Test
    fun getAccountsListsTheDevicesAccountsAndGetDefaultAccountTheSettingsOne() {
        val accounts = shadowOf(AccountManager.get(dart.activity))
        accounts.addAccount(Account("ann@example.com", "com.google"))
        accounts.addAccount(Account("work", "org.example"))
        // Accounts are answered in the order they were added.
        assertEquals(listOf(google, work), call("getAccounts").value)
        // There is no default account until a settings row marks one with is_default.
        assertNull(call("getDefaultAccount").value)
        insert("settings", "account_name" to "work", "account_type" to "org.example", "is_default" to 1)
        assertEquals(work, call("getDefaultAccount").value)
    }

    @Test
    fun blockStoresTheE164FormOfTheSimCountryAndUnblockMatchesEitherForm() {
        shadowOf(dart.activity.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        // With SIM country "us", "(650) 555-1234" matches "+16505551234"; getBlocked still answers
        // the numbers as they were given.
        call("block", mapOf("numbers" to listOf("(650) 555-1234", "+44 20 7946 0000")))
        assertEquals(listOf("(650) 555-1234", "+44 20 7946 0000"), call("getBlocked").value)
        assertEquals(true, call("isBlocked", mapOf("number" to "+16505551234")).value)
        // Different formatting of the same number still unblocks it, and the UK number stays.
        assertNull(call("unblock", mapOf("numbers" to listOf("650-555-1234"))).errorCode)
        assertEquals(false, call("isBlocked", mapOf("number" to "(650) 555-1234")).value)
        assertEquals(listOf("+44 20 7946 0000"), call("getBlocked").value)
    }

    @Test
    fun permissionIsGrantedWhenAllAreDeniedWhenOneWasRefusedElseNotDetermined() {
        val app = shadowOf(dart.activity.application)
        // Not granted and no rationale to show is notDetermined.
        assertEquals("notDetermined", call("permission", mapOf("type" to "read")).value)
        app.grantPermissions(READ_CONTACTS)
        assertEquals("granted", call("permission", mapOf("type" to "read")).value)
        assertEquals("notDetermined", call("permission", mapOf("type" to "readWrite")).value)
        // Once a rationale is due for WRITE_CONTACTS, write and readWrite are denied.
        shadowOf(dart.activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true)
        assertEquals("denied", call("permission", mapOf("type" to "write")).value)
        assertEquals("denied", call("permission", mapOf("type" to "readWrite")).value)
        app.grantPermissions(WRITE_CONTACTS)
        // readWrite is granted only when both permissions are.
        assertEquals("granted", call("permission", mapOf("type" to "readWrite")).value)
        // An unknown permission type answers an error code.
        assertEquals("flutter_contacts_error", call("permission", mapOf("type" to "camera")).errorCode)
    }

    @Test
    fun anUnknownMethodIsNotImplementedAndAFailureAnswersAnError() {
        // An unknown method is not implemented, not an error.
        assertTrue(call("nothing").notImplemented)
        // getGroup with no arguments fails with an error code, and the channel still answers later
        // calls.
        assertEquals("flutter_contacts_error", call("getGroup").errorCode)
        assertEquals(listOf("Colleagues", "Friends"), titles(call("getGroups")))
    }
}
