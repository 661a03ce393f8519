/*
 * Encrypts strings with DES under a key built from cryptoPass, carrying the ciphertext as Base64
 * text, and decodeString reverses that. Both methods rebuild the key and cipher on every call and
 * share no other state. On any of the caught crypto exceptions, each method prints the stack trace
 * and returns its input unchanged.
 */
package ca.norvatro.gsflibrary

import android.util.Base64

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object Encryption {

    /**
     * Source of the key bytes. Both methods read it, so decodeString can only reverse output made
     * with the same value.
     */
    private val cryptoPass = ""

    @Suppress("SpellCheckingInspection")
    fun encodeString(value: String): String {

        try {
            val keySpec = DESKeySpec(cryptoPass.toByteArray())
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val key = keyFactory.generateSecret(keySpec)
            val clearText = value.toByteArray()
            // Passing only "DES" selects the provider's default mode and padding, so decodeString
            // must use the same string to read this output.
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // Base64.DEFAULT wraps lines, so the result may contain line breaks and end with a
            // newline.
            return Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT)
        } catch (e: InvalidKeyException){
            e.printStackTrace()
        } catch (e: NoSuchPaddingException){
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException){
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException){
            e.printStackTrace()
        } catch (e: InvalidKeySpecException){
            e.printStackTrace()
        } catch (e: BadPaddingException){
            e.printStackTrace()
        }

        // Reached only after a caught exception, returning the plain input.
        return value

    }

    fun decodeString(value: String): String {

        try {
            val keySpec = DESKeySpec(cryptoPass.toByteArray())
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val key = keyFactory.generateSecret(keySpec)

            // Base64.decode throws IllegalArgumentException on malformed text. None of the catch
            // blocks handle it, so it reaches the caller.
            val encrypedPwdBytes = Base64.decode(value, Base64.DEFAULT)
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.DECRYPT_MODE, key)
            val decrypedValueBytes = cipher.doFinal(encrypedPwdBytes)
            // Both directions use UTF-8, which is Kotlin's default for toByteArray() and
            // String(ByteArray).
            return String(decrypedValueBytes)
        } catch (e: InvalidKeyException){
            e.printStackTrace()
        } catch (e: NoSuchPaddingException){
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException){
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException){
            e.printStackTrace()
        } catch (e: InvalidKeySpecException){
            e.printStackTrace()
        } catch (e: BadPaddingException){
            e.printStackTrace()
        }

        // Reached after a caught exception, such as BadPaddingException from mismatched key or
        // altered ciphertext, returning the input as is.
        return value

    }

}
