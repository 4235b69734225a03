/*
 * Saves and restores game state in two record stores that each hold one record: dcRms_sms for
 * progress and dcRms_sms_sms_1 for settings. The save methods write static GameScene and GameData
 * fields into a byte array with DataOutputStream. They then replace the whole store with one
 * holding just that record. loadAll and loadLevel read the first enumerated record back in the
 * same field order. The store and data fields carry state only within one call and are set back to
 * null afterwards. Errors are printed and swallowed, so callers cannot tell that a save or load
 * failed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore
{
	/**
	 * Holds the one store a method currently has open; closeStore does nothing once it is null,
	 * which lets the finally blocks call it after a successful path.
	 */
	private RecordStore store = null;
	private byte[] data;

	/**
	 * Opening with create set to true means asking about a missing store creates an empty one and
	 * answers false; an exception also answers false.
	 */
	public final boolean hasRecord(final String s) {
		boolean b = false;
		try {
			this.store = RecordStore.openRecordStore(s, true);
			final RecordEnumeration enumerateRecords;
			if ((enumerateRecords = this.store.enumerateRecords(null, null, false)).hasNextElement()) {
				b = true;
			}
			else {
				b = false;
			}
			this.closeStore();
			enumerateRecords.destroy();
			this.store = null;
			System.gc();
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
		return b;
	}

	/**
	 * Settings take 26 bytes: 4 interleaved unlocked/claimed boolean pairs (8), three flags (3), 4
	 * interleaved extend/remove counter pairs (8), then 5 SMS counters and two single counters
	 * (7). loadAll reads them in this exact order.
	 */
	public final void saveSettings() {
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			for (byte b = 0; b - 4 < 0; ++b) {
				dataOutputStream.writeBoolean(GameData.unlockedStages[b]);
				dataOutputStream.writeBoolean(GameData.claimedRewards[b]);
			}
			dataOutputStream.writeBoolean(GameData.doubleExp);
			dataOutputStream.writeBoolean(GameData.fullVersion);
			dataOutputStream.writeBoolean(GameData.isMuted);
			for (byte b = 0; b - 4 < 0; ++b) {
				// writeByte keeps only the low 8 bits and readByte gives them back signed, so a
				// counter survives the round trip only within -128 to 127.
				dataOutputStream.writeByte(GameData.limitExtendCounters[b]);
				dataOutputStream.writeByte(GameData.limitRemoveCounters[b]);
			}
			for (byte b = 0; b - 5 < 0; ++b) {
				dataOutputStream.writeByte(GameData.smsCounters[b]);
			}
			dataOutputStream.writeByte(GameData.unlockStagesCounter);
			dataOutputStream.writeByte(GameData.reviveCounter);
			this.data = byteArrayOutputStream.toByteArray();
			// Deleting and recreating leaves a single record, so the first record loadAll
			// enumerates is this save; adding to the old store would keep the older record too. An
			// existing but empty store is not deleted and just receives its first record.
			if (this.hasRecord("dcRms_sms_sms_1")) {
				deleteStore("dcRms_sms_sms_1");
				this.store = RecordStore.openRecordStore("dcRms_sms_sms_1", true);
				this.store.addRecord(this.data, 0, this.data.length);
				this.closeStore();
				this.store = null;
			}
			else {
				this.store = RecordStore.openRecordStore("dcRms_sms_sms_1", true);
				this.store.addRecord(this.data, 0, this.data.length);
				this.closeStore();
				this.store = null;
			}
			dataOutputStream.close();
			byteArrayOutputStream.close();
			this.data = null;
			System.gc();
		}
		catch (NullPointerException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
		catch (RecordStoreException ex2) {
			ex2.printStackTrace();
			System.out.println(ex2.getMessage());
		}
		catch (IOException ex3) {
			ex3.printStackTrace();
			System.out.println(ex3.getMessage());
		}
	}

	/**
	 * The record's length depends on the array sizes: 56 + 4 per item count + 4 per gem count + 1
	 * per owned gem + 2. With 5, 4 and 4 entries, that is 56 + 20 + 16 + 4 + 2 = 98 bytes.
	 */
	public final void saveProgress() {
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Progress layout begins with 14 ints (56 bytes): level, experience, 4 bonus/scale
			// pairs, 3 equipment bonuses, the critical rate. Then come the item and gem counts as
			// ints and owned items as bytes, so those array lengths must not change between save and load.
			dataOutputStream.writeInt(GameScene.level);
			dataOutputStream.writeInt(GameScene.experience);
			for (byte b = 0; b - 4 < 0; ++b) {
				dataOutputStream.writeInt(GameData.expProgress[b]);
				dataOutputStream.writeInt(GameData.statLevels[b]);
			}
			for (byte b = 0; b - 3 < 0; ++b) {
				dataOutputStream.writeInt(GameData.equipmentBonus[b]);
			}
			// Only index 3 of statValues is persisted.
			dataOutputStream.writeInt(GameData.statValues[3]);
			for (byte b = 0; b - GameData.itemCounts.length < 0; ++b) {
				dataOutputStream.writeInt(GameData.itemCounts[b]);
			}
			for (byte b = 0; b - GameData.gemCounts.length < 0; ++b) {
				dataOutputStream.writeInt(GameData.gemCounts[b]);
			}
			for (byte b = 0; b - GameData.gemsOwned.length < 0; ++b) {
				dataOutputStream.writeByte(GameData.gemsOwned[b]);
			}
			dataOutputStream.writeByte(GameData.equipmentType);
			dataOutputStream.writeByte(GameData.weaponLevel);
			this.data = byteArrayOutputStream.toByteArray();
			if (this.hasRecord("dcRms_sms")) {
				deleteStore("dcRms_sms");
				this.store = RecordStore.openRecordStore("dcRms_sms", true);
				this.store.addRecord(this.data, 0, this.data.length);
				this.closeStore();
				this.store = null;
			}
			else {
				this.store = RecordStore.openRecordStore("dcRms_sms", true);
				this.store.addRecord(this.data, 0, this.data.length);
				this.closeStore();
				this.store = null;
			}
			dataOutputStream.close();
			byteArrayOutputStream.close();
			this.data = null;
			System.gc();
		}
		catch (NullPointerException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
		catch (RecordStoreException ex2) {
			ex2.printStackTrace();
			System.out.println(ex2.getMessage());
		}
		catch (IOException ex3) {
			ex3.printStackTrace();
			System.out.println(ex3.getMessage());
		}
	}

	/**
	 * Reads the progress record and then the settings record into the static fields. Fields are
	 * assigned as they are read, so a record shorter than the layout throws EOFException partway,
	 * leaving earlier fields updated and later ones unchanged. An empty store makes nextRecordId
	 * throw InvalidRecordIDException, a RecordStoreException, before any field changes.
	 */
	public final void loadAll() {
		try {
			this.store = RecordStore.openRecordStore("dcRms_sms", true);
			final RecordEnumeration enumerateRecords;
			final int nextRecordId = (enumerateRecords = this.store.enumerateRecords(null, null, false)).nextRecordId();
			this.data = this.store.getRecord(nextRecordId);
			// getRecord returns null for a record of zero length; returning here skips the
			// settings record too, and the finally block closes the store.
			if (this.data == null) {
				return;
			}
			final ByteArrayInputStream byteArrayInputStream;
			final DataInputStream dataInputStream;
			GameScene.level = (dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(this.data))).readInt();
			GameScene.experience = dataInputStream.readInt();
			for (byte b = 0; b - 4 < 0; ++b) {
				GameData.expProgress[b] = dataInputStream.readInt();
				GameData.statLevels[b] = dataInputStream.readInt();
			}
			for (byte b = 0; b - 3 < 0; ++b) {
				GameData.equipmentBonus[b] = dataInputStream.readInt();
			}
			GameData.statValues[3] = dataInputStream.readInt();
			for (byte b = 0; b - GameData.itemCounts.length < 0; ++b) {
				GameData.itemCounts[b] = dataInputStream.readInt();
			}
			for (byte b = 0; b - GameData.gemCounts.length < 0; ++b) {
				GameData.gemCounts[b] = dataInputStream.readInt();
			}
			for (byte b = 0; b - GameData.gemsOwned.length < 0; ++b) {
				GameData.gemsOwned[b] = dataInputStream.readByte();
			}
			GameData.equipmentType = dataInputStream.readByte();
			GameData.weaponLevel = dataInputStream.readByte();
			byteArrayInputStream.close();
			dataInputStream.close();
			this.data = null;
			// The progress store has to be closed before the field is reused for the settings
			// store, or it would stay open.
			this.closeStore();
			enumerateRecords.destroy();
			this.store = null;
			System.gc();
			this.store = RecordStore.openRecordStore("dcRms_sms_sms_1", true);
			final RecordEnumeration enumerateRecords2;
			final int nextRecordId2 = (enumerateRecords2 = this.store.enumerateRecords(null, null, false)).nextRecordId();
			this.data = this.store.getRecord(nextRecordId2);
			// Progress has already been applied when an empty settings record ends the load.
			if (this.data == null) {
				return;
			}
			final ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(this.data);
			final DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
			for (byte b2 = 0; b2 - 4 < 0; ++b2) {
				GameData.unlockedStages[b2] = dataInputStream2.readBoolean();
				GameData.claimedRewards[b2] = dataInputStream2.readBoolean();
			}
			GameData.doubleExp = dataInputStream2.readBoolean();
			GameData.fullVersion = dataInputStream2.readBoolean();
			GameData.isMuted = dataInputStream2.readBoolean();
			for (byte b2 = 0; b2 - 4 < 0; ++b2) {
				GameData.limitExtendCounters[b2] = dataInputStream2.readByte();
				GameData.limitRemoveCounters[b2] = dataInputStream2.readByte();
			}
			for (byte b2 = 0; b2 - 5 < 0; ++b2) {
				GameData.smsCounters[b2] = dataInputStream2.readByte();
			}
			GameData.unlockStagesCounter = dataInputStream2.readByte();
			GameData.reviveCounter = dataInputStream2.readByte();
			byteArrayInputStream2.close();
			dataInputStream2.close();
			this.data = null;
			this.closeStore();
			enumerateRecords2.destroy();
			this.store = null;
			System.gc();
		}
		catch (NullPointerException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
		catch (RecordStoreException ex2) {
			ex2.printStackTrace();
			System.out.println(ex2.getMessage());
		}
		catch (IOException ex3) {
			ex3.printStackTrace();
			System.out.println(ex3.getMessage());
		}
		finally {
			// A read that fails or finds no record closes the store too, so that a later save can
			// delete it.
			this.closeStore();
			this.store = null;
		}
	}

	/**
	 * Reads just the leading int, GameScene.level, from the progress record and leaves every other
	 * field untouched.
	 */
	public final void loadLevel() {
		try {
			this.store = RecordStore.openRecordStore("dcRms_sms", true);
			final RecordEnumeration enumerateRecords;
			final int nextRecordId = (enumerateRecords = this.store.enumerateRecords(null, null, false)).nextRecordId();
			this.data = this.store.getRecord(nextRecordId);
			// A zero-length record leaves the level unchanged.
			if (this.data == null) {
				return;
			}
			final ByteArrayInputStream byteArrayInputStream;
			final DataInputStream dataInputStream;
			GameScene.level = (dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(this.data))).readInt();
			byteArrayInputStream.close();
			dataInputStream.close();
			this.data = null;
			this.closeStore();
			enumerateRecords.destroy();
			this.store = null;
			System.gc();
		}
		catch (NullPointerException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
		catch (RecordStoreException ex2) {
			ex2.printStackTrace();
			System.out.println(ex2.getMessage());
		}
		catch (IOException ex3) {
			ex3.printStackTrace();
			System.out.println(ex3.getMessage());
		}
		finally {
			this.closeStore();
			this.store = null;
		}
	}

	/**
	 * RMS refuses to delete a store that is still open, so callers close it first; hasRecord does
	 * so before the save paths call this. A failure is only printed.
	 */
	protected static void deleteStore(final String s) {
		try {
			RecordStore.deleteRecordStore(s);
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Each openRecordStore call has to be matched by one close, since RMS only fully closes a
	 * store once every open is matched.
	 */
	private void closeStore() {
		try {
			if (this.store == null) {
				return;
			}
			this.store.closeRecordStore();
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
			System.err.println(ex.getMessage());
		}
	}
}
