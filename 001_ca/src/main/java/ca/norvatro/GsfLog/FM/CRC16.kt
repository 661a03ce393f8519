/*
 * Computes a 16-bit CRC over unsigned bytes with a table-driven method, starting from zero and
 * shifting each byte in from the high end; it also provides bit-shift and byte-conversion helpers.
 */
package ca.norvatro.gsflog.FM

import java.nio.ByteBuffer

@ExperimentalUnsignedTypes
class CRC16 {
    companion object {
        // CRC-16 polynomial 0x1021
        val polynomial: UShort = 4129u.toUShort()
        // Precomputed CRC for every byte value
        val lookupTable = (0..255).map { crc16(it.toUByte(), polynomial) }
        var value: UShort = 0u
            private set

        fun get(inputs: UByteArray): UShort {
            var crc: UShort = 0u

            inputs.indices.forEach {
                crc = (crc xor inputs[it].toBigEndianUShort()).toUShort()
                // The top byte indexes the table and shl drops the high bits; for input 0x01, crc
                // becomes 0x0100, table[1] is 0x1021, giving 0x1021.
                crc = (crc.shl(8) xor lookupTable[crc.shr(8).toInt()]).toUShort()
            }

            return crc
        }

        private fun crc16(input: UByte, polynomial: UShort): UShort {
            var x = input.toBigEndianUShort()

            (0..7).forEach {
                // The top bit is read before the shift, which would discard it.
                val flag = x.toUInt() and 0x8000u != 0u.toUInt()
                x = x.shl(1)

                if (flag)
                    x = (x xor polynomial).toUShort()
            }

            return x
        }

        fun UShort.shl(bitCount: Int): UShort
                = (this.toUInt() shl bitCount).toUShort()

        fun UShort.shr(bitCount: Int): UShort
                = (this.toUInt() shr bitCount).toUShort()

        fun UByte.shl(bitCount: Int): UByte
                = (this.toUInt() shl bitCount).toUByte()

        fun UByte.shr(bitCount: Int): UByte
                = (this.toUInt() shr bitCount).toUByte()

        /**
         * ByteBuffer defaults to big-endian, so 1 becomes 00 00 00 01.
         */
        fun Int.toByteArray(): ByteArray
            = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this).array()

        fun Double.toByteArray(): ByteArray
            = ByteBuffer.allocate(Double.SIZE_BYTES).putDouble(this).array()

        fun UByte.toBigEndianUShort(): UShort
                = this.toUShort().shl(8)

        fun UByte.toBigEndianUInt(): UInt
                = this.toUInt() shl 24
    }
}
