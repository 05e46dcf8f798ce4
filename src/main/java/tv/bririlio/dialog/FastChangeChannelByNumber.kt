/*
 * Only declares the callback that receives a channel number the user picked.
 */
package tv.bririlio.dialog

class FastChangeChannelByNumber {
    interface EventListener {
        fun userChoice(number: Int)
    }
}
