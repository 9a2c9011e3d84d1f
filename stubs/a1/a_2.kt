// Stand-in for androidx.work's obfuscated future type a1.a_2 (WorkManager is not rebuilt here):
// what app.contacts2.ContactEventTask kinds 4 and 10 hand on.
package a1

class a_2
