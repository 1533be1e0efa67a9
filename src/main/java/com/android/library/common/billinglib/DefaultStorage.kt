/*
 * IapStorage backed by the KeyValueStorage from StorageProvider. Every override forwards its
 * arguments unchanged and returns that storage's result. It adds no caching, key prefixing or type
 * conversion, so missing keys, null keys and defaults behave exactly as KeyValueStorage defines
 * them.
 */
package com.android.library.common.billinglib

import android.content.Context
import android.os.Parcelable
import storage.KeyValueStorage
import storage.StorageProvider

class DefaultStorage(context: Context) : IapStorage() {
    /**
     * Fetched once when the object is built; all later calls go to this same reference.
     */
    private val iStorage: KeyValueStorage = StorageProvider.get()

    /**
     * Removes every entry in the delegate, not only keys written through this class.
     */
    override fun clear() {
        iStorage.clear()
    }

    override fun contains(key: String?): Boolean {
        return iStorage.contains(key)
    }

    /**
     * May be null, passed through as the delegate returns it.
     */
    override fun getAllKeys(): Array<String>? {
        return iStorage.getAllKeys()
    }

    /**
     * The single-argument getters return whatever the delegate gives for an absent key. The
     * overloads taking defaultValue further down let the caller choose that value instead.
     */
    override fun getBoolean(key: String?): Boolean {
        return iStorage.getBoolean(key)
    }

    override fun getBytes(key: String?): ByteArray? {
        return iStorage.getBytes(key)
    }

    override fun getDouble(key: String?): Double {
        return iStorage.getDouble(key)
    }

    override fun getFloat(key: String?): Float {
        return iStorage.getFloat(key)
    }

    override fun getInt(key: String?): Int {
        return iStorage.getInt(key)
    }

    override fun getLong(key: String?): Long {
        return iStorage.getLong(key)
    }

    /**
     * The Class token is passed on so the delegate can rebuild the stored Parcelable as type T.
     */
    override fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>): T {
        return iStorage.getParcelable(key, clazz)
    }

    override fun getString(key: String?): String? {
        return iStorage.getString(key)
    }

    override fun getStringSet(key: String?): Set<String>? {
        return iStorage.getStringSet(key)
    }

    /**
     * migrate and migrateWithoutClear both forward only the name; any difference between them lies
     * in the delegate.
     */
    override fun migrate(name: String) {
        iStorage.migrate(name)
    }

    override fun migrateWithoutClear(name: String) {
        iStorage.migrateWithoutClear(name)
    }

    override fun putBoolean(key: String?, value: Boolean) {
        iStorage.putBoolean(key, value)
    }

    /**
     * Stores a byte array, read back by getBytes.
     */
    override fun putByte(key: String?, bytes: ByteArray?) {
        iStorage.putByte(key, bytes)
    }

    override fun putDouble(key: String?, value: Double) {
        iStorage.putDouble(key, value)
    }

    override fun putFloat(key: String?, value: Float) {
        iStorage.putFloat(key, value)
    }

    override fun putInt(key: String?, value: Int) {
        iStorage.putInt(key, value)
    }

    override fun putLong(key: String?, value: Long) {
        iStorage.putLong(key, value)
    }

    override fun <T : Parcelable?> putParcelable(key: String?, parcelable: T) {
        iStorage.putParcelable(key, parcelable)
    }

    override fun putString(key: String?, value: String?) {
        iStorage.putString(key, value)
    }

    override fun putStringSet(key: String?, values: Set<String>?) {
        iStorage.putStringSet(key, values)
    }

    override fun remove(key: String?) {
        iStorage.remove(key)
    }

    override fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        return iStorage.getBoolean(key, defaultValue)
    }

    override fun getBytes(key: String?, defaultValue: ByteArray?): ByteArray? {
        return iStorage.getBytes(key, defaultValue)
    }

    override fun getDouble(key: String?, defaultValue: Double): Double {
        return iStorage.getDouble(key, defaultValue)
    }

    override fun getFloat(key: String?, defaultValue: Float): Float {
        return iStorage.getFloat(key, defaultValue)
    }

    override fun getInt(key: String?, defaultValue: Int): Int {
        return iStorage.getInt(key, defaultValue)
    }

    override fun getLong(key: String?, defaultValue: Long): Long {
        return iStorage.getLong(key, defaultValue)
    }

    /**
     * Same as getParcelable above, but the caller supplies the value returned when nothing usable
     * is stored.
     */
    override fun <T : Parcelable?> getParcelable(
        key: String?,
        clazz: Class<T>,
        defaultValue: T
    ): T {
        return iStorage.getParcelable(key, clazz, defaultValue)
    }

    override fun getString(key: String?, defaultValue: String?): String? {
        return iStorage.getString(key, defaultValue)
    }

    override fun getStringSet(key: String?, defaultValue: Set<String>?): Set<String>? {
        return iStorage.getStringSet(key, defaultValue)
    }

    /**
     * Forwards both the name and the caller's mutable map; the map's contents are not read here.
     */
    override fun migrate(name: String, keyValues: MutableMap<String, *>) {
        iStorage.migrate(name, keyValues)
    }
}
