/*
 * Persists settings as one serialized record in the RMS store "YandexMap_106", and a banner byte
 * array in a separate store. save writes the fields with DataOutputStream in a fixed order, and
 * load reads them back in that same order into MapCanvas statics, MarkerTable entries and the map
 * engine mode, so a change to one sequence must be mirrored in the other. Each method opens its
 * store, uses record 1 and closes the store on success. Exceptions are swallowed, so a failure
 * leaves state partly loaded or unsaved.
 */
package yandexmaps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class MapStorage {
	public RecordStore store;

    /**
     * Loads persisted application settings from the RecordStore.
     */
    public final void load() {
		DataInputStream dataInputStream;
		
        try {

			this.store = RecordStore.openRecordStore("YandexMap_106", true);
            // An empty store means nothing was saved yet, so only recentCoords is allocated, sized
            // to the existing recentNames, and every other field keeps its current value.
            if(0 == this.store.getNumRecords()) {
                MapCanvas.recentCoords = new int[MapCanvas.recentNames.length][5];
                this.store.closeRecordStore();
                return;
            }
            
		    // The whole settings blob lives in record 1, the first record ID that RMS assigns,
		    // which save creates through addRecord on a freshly deleted store.
		    dataInputStream = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
		    // The stored name count sizes both recentNames and recentCoords, and each entry is a
		    // UTF name followed by five ints.
		    int size = dataInputStream.readInt();
		    MapCanvas.recentNames = new String[size];
		    MapCanvas.recentCoords = new int[MapCanvas.recentNames.length][5];
		    for (int i=0;i<MapCanvas.recentNames.length;i++) {
		    	MapCanvas.recentNames[i] = dataInputStream.readUTF();
		    	for (int k=0;k<5;k++) {
		    		MapCanvas.recentCoords[i][k] = dataInputStream.readInt();
		    	}
		    }
		    // Exactly 20 marker entries follow, each as x, y, name, zoom, mapId, matching save.
		    for (int i=0;i<20;i++) {
		    	MarkerTable.set(i,
		    			dataInputStream.readInt(),
		    			dataInputStream.readInt(),
		    			dataInputStream.readUTF(),
		    			dataInputStream.readInt(),
		    			dataInputStream.readInt());
		    }
		    
			MapCanvas.mapId = dataInputStream.readInt();
			MapCanvas.zoomLevel= dataInputStream.readInt();
			MapCanvas.centerX = dataInputStream.readLong();
			MapCanvas.centerY = dataInputStream.readLong();
			MapCanvas.showPoints = dataInputStream.readBoolean();
			// save stores getMode() in this slot, and here it is fed back through setMapType.
			MapCanvas.instance.mapEngine.setMapType(dataInputStream.readInt());
			MapCanvas.hintsShown = dataInputStream.readInt();
		    // hintCounts is not resized here, so its existing length decides how many ints are
		    // read, and save and load stay aligned only while that length is the same on both
		    // sides.
		    for(int i=0;i<MapCanvas.hintCounts.length;i++) {
                MapCanvas.hintCounts[i] = dataInputStream.readInt();
            }
		    MapCanvas.showTraffic = dataInputStream.readBoolean();
		    MapCanvas.updateInterval = dataInputStream.readInt();
		    MapCanvas.idleTimeout = dataInputStream.readInt();
		    MapCanvas.cityCode = dataInputStream.readUTF();
            MapCanvas.gpsAddress = dataInputStream.readUTF();
            MapCanvas.jamReports = dataInputStream.readBoolean();
            MapCanvas.gpsTracking = dataInputStream.readBoolean();
			// savedViews is rebuilt with the stored row count, and each row holds six ints.
			MapCanvas.savedViews = new int[dataInputStream.readInt()][6];
            for (int row = 0; row < MapCanvas.savedViews.length; ++row) {
                for (int col = 0; col < 6; ++col) {
                    MapCanvas.savedViews[row][col] = dataInputStream.readInt();
                }
            }

		    // An exception anywhere above, such as a record shorter than this layout, lands in the
		    // empty catch. Fields read before it keep their new values, and the store is left open
		    // on that path.
		    dataInputStream.close();
		    this.store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Saves current application settings to the RecordStore.
     */
	public final void save() {
		DataOutputStream dataOutputStream;
		byte record[];
		ByteArrayOutputStream bos;
		int i, j;

        try {
            // Deleting first leaves the reopened store empty, so the record written below becomes
            // record 1. A missing store throws here, and that is ignored.
            RecordStore.deleteRecordStore("YandexMap_106");
        } catch (Exception e) {
        }
		try {
			this.store = RecordStore.openRecordStore("YandexMap_106", true);

            dataOutputStream = new DataOutputStream(bos = new ByteArrayOutputStream());
            // recentCoords is null when load never allocated it, for example if opening the store
            // failed. Allocating it here keeps the loop below from throwing.
            if(MapCanvas.recentCoords == null) {
                MapCanvas.recentCoords = new int[MapCanvas.recentNames.length][5];
            }
            
            // The write order must match load exactly: recent entries, 20 markers, view state,
            // mode, hints, flags, strings, then savedViews.
            dataOutputStream.writeInt(MapCanvas.recentNames.length);
            for(i=0;i<MapCanvas.recentNames.length;i++) {
            	dataOutputStream.writeUTF(MapCanvas.recentNames[i]);            	
            	for(j=0;j<5;j++) {
            		dataOutputStream.writeInt(MapCanvas.recentCoords[i][j]);
            	}
            }

            // Exactly 20 marker slots are written. writeUTF throws on a null name, which aborts
            // the whole save after the store was already deleted.
            for(i=0;i<20;i++) {
            	dataOutputStream.writeInt(MarkerTable.xs[i]);
            	dataOutputStream.writeInt(MarkerTable.ys[i]);
            	dataOutputStream.writeUTF(MarkerTable.names[i]);
            	dataOutputStream.writeInt(MarkerTable.zooms[i]);
            	dataOutputStream.writeInt(MarkerTable.mapIds[i]);
            }
            dataOutputStream.writeInt(MapCanvas.mapId);
            dataOutputStream.writeInt(MapCanvas.zoomLevel);
            dataOutputStream.writeLong(MapCanvas.centerX);
            dataOutputStream.writeLong(MapCanvas.centerY);
            dataOutputStream.writeBoolean(MapCanvas.showPoints);
            dataOutputStream.writeInt(MapCanvas.instance.mapEngine.getMode());
            dataOutputStream.writeInt(MapCanvas.hintsShown);
            
		    for(i=0;i<MapCanvas.hintCounts.length;i++) {
                dataOutputStream.writeInt(MapCanvas.hintCounts[i]);
            }
            
		    dataOutputStream.writeBoolean(MapCanvas.showTraffic);
		    dataOutputStream.writeInt(MapCanvas.updateInterval);
		    dataOutputStream.writeInt(MapCanvas.idleTimeout);
		    dataOutputStream.writeUTF(MapCanvas.cityCode);
		    dataOutputStream.writeUTF(MapCanvas.gpsAddress);
		    dataOutputStream.writeBoolean(MapCanvas.jamReports);
		    dataOutputStream.writeBoolean(MapCanvas.gpsTracking);
            // savedViews must be non-null. Its length is written first so load can size the array.
            dataOutputStream.writeInt(MapCanvas.savedViews.length);
            for (i = 0; i < MapCanvas.savedViews.length; ++i) {
                for (j = 0; j < 6; ++j) {
                    dataOutputStream.writeInt(MapCanvas.savedViews[i][j]);
                }
            }
            dataOutputStream.close();
            
		    record = bos.toByteArray();
		    // The store was deleted above, so it is normally empty and addRecord creates record 1.
		    // setRecord covers a store that the delete did not remove.
		    if(this.store.getNumRecords() > 0) {
			    this.store.setRecord(1, record, 0, record.length);
		    } else {
			    this.store.addRecord(record, 0, record.length);
		    }
		    this.store.closeRecordStore();
		} catch(Exception e) {
		}	
	}

    /**
     * Loads the saved banner image data from the RecordStore.
     * @return the banner image bytes, or null if not found
     */
	public final byte[] getBanner() {
		byte banner[] = null;
		DataInputStream dataInputStream;

		try {
			this.store = RecordStore.openRecordStore("YandexMap_106_baner", true);

            // Record 1 holds an int length followed by that many raw bytes, the layout storeBanner
            // writes.
            if(0 != this.store.getNumRecords()) {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
                banner = new byte[dataInputStream.readInt()];
                dataInputStream.read(banner);
                dataInputStream.close();
            }
		    this.store.closeRecordStore();
		} catch(Exception e) {
		}
        // The result is null when the store is empty or any step throws.
        return banner;
	}

    /**
     * Saves the banner image data to the RecordStore.
     * @param data the banner image bytes to save
     */
	public final void storeBanner(byte[] data) {
		DataOutputStream dataOutputStream;
		ByteArrayOutputStream bos;

        try {
            // As in save, the old store is deleted first, so the new record lands in an empty
            // store as record 1.
            RecordStore.deleteRecordStore("YandexMap_106_baner");
        } catch (Exception e) {
        }
		try {
			this.store = RecordStore.openRecordStore("YandexMap_106_baner", true);
            dataOutputStream = new DataOutputStream(bos = new ByteArrayOutputStream());
            // The record is the length followed by the bytes. A null data throws inside the try,
            // and because the old banner is already deleted, nothing remains stored.
            dataOutputStream.writeInt(data.length);
            dataOutputStream.write(data);
            dataOutputStream.close();

		    // data is reused to hold the framed record, no longer the caller's bytes.
		    data = bos.toByteArray();
		    if(this.store.getNumRecords() > 0) {
			    this.store.setRecord(1, data, 0, data.length);
		    } else {
			    this.store.addRecord(data, 0, data.length);
		    }
		    this.store.closeRecordStore();
		} catch(Exception e) {
		}
	}

}
