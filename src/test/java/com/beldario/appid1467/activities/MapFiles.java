package com.beldario.appid1467.activities;

import org.oscim.core.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Writes a small valid mapsforge map file (format 3): the header and an empty tile index. */
final class MapFiles {
    static final double MIN_LAT = 52.50, MIN_LON = 13.40, MAX_LAT = 52.52, MAX_LON = 13.42;
    private static final byte BASE_ZOOM = 14;

    static void write(File file) throws IOException {
        int tiles = (MercatorProjection.longitudeToTileX(MAX_LON, BASE_ZOOM) - MercatorProjection.longitudeToTileX(MIN_LON, BASE_ZOOM) + 1)
                * (MercatorProjection.latitudeToTileY(MIN_LAT, BASE_ZOOM) - MercatorProjection.latitudeToTileY(MAX_LAT, BASE_ZOOM) + 1);
        byte[] header = header(0, 0, 0);
        long start = 24 + header.length;
        long size = tiles * 5L;
        header = header(start + size, start, size);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("mapsforge binary OSM".getBytes("US-ASCII"));
        out.writeInt(header.length);
        out.write(header);
        for (int i = 0; i < tiles; i++) { // every tile is empty: each entry points at the index's end
            out.write((int) (size >> 32));
            out.writeInt((int) size);
        }
        FileUtils.writeByteArrayToFile(file, bytes.toByteArray());
    }

    private static byte[] header(long fileSize, long subFileStart, long subFileSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(3);
        out.writeLong(fileSize);
        out.writeLong(1700000000000L);
        out.writeInt((int) (MIN_LAT * 1e6));
        out.writeInt((int) (MIN_LON * 1e6));
        out.writeInt((int) (MAX_LAT * 1e6));
        out.writeInt((int) (MAX_LON * 1e6));
        out.writeShort(256);
        out.writeByte(8);
        out.write("Mercator".getBytes("US-ASCII"));
        out.writeByte(0);  // no optional fields
        out.writeShort(0); // no POI tags
        out.writeShort(0); // no way tags
        out.writeByte(1);  // one zoom interval
        out.writeByte(BASE_ZOOM);
        out.writeByte(0);
        out.writeByte(21);
        out.writeLong(subFileStart);
        out.writeLong(subFileSize);
        return bytes.toByteArray();
    }
}
