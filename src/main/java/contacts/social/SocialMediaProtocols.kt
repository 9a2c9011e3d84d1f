package contacts.social

import types.LabelTypes

/** The protocols of a social-media (im) row: data5 and, for a custom one, data6. */
object SocialMediaProtocols : LabelTypes(
    -1, "custom", "aim", "msn", "yahoo", "skype", "qq", "googleTalk", "icq", "jabber", "netmeeting",
) {
    /**
     * SipAddress destructures the result into the protocol and its custom text.
     */
    fun resolve(label: String?, customLabel: String?) = accountSpec(label, customLabel)
}
