/*
 * Parses a binary stream of layered vector drawings into a CadRenderer. readCad checks a UTF
 * header prefix and a version int, reads four doubles as bounds, then reads one-byte commands
 * until the end byte. A begin-layer command names a layer and fixes how many paths it holds.
 * Path-start commands fill that layer's arrays in order with the current color and winding rule,
 * and segment commands extend the most recent path. readSize and checkPathIndex turn bad counts
 * into format errors.
 */
package com.xj.anylogic.engine.internal.presentation;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class CadReader {

  private static final String CAD_HEADER = "AnyLogic Internal CAD Format ver. "; //$NON-NLS-1$

  private static final int CAD_VERSION = 1;

  private static final byte CMD_BEGIN_LAYER = 65;
  private static final byte CMD_COLOR = 66;
  private static final byte CMD_STROKE_WIDTH = 67;
  private static final byte CMD_NOOP = 68;
  private static final byte CMD_SET_FILLED = 69;
  private static final byte CMD_MOVE_TO = 70;
  private static final byte CMD_LINE_TO = 71;
  private static final byte CMD_QUAD_TO = 72;
  private static final byte CMD_CURVE_TO = 73;
  private static final byte CMD_CLOSE_PATH = 74;
  private static final byte CMD_END = 75;

  /**
   * The stream is closed in the finally block, which also closes the caller's stream. Bad headers,
   * versions, sizes and command bytes throw RuntimeException, and a stream that ends early throws
   * EOFException from the reads.
   */
  public static CadRenderer readCad(InputStream inputStream) throws IOException {
    DataInputStream stream = new DataInputStream(new BufferedInputStream(inputStream));
    try {
      String header = stream.readUTF();
      if (!header.startsWith(CAD_HEADER)) {
        throw new RuntimeException("Invalid CAD file format");
      }
      int version = stream.readInt();
      if (CAD_VERSION != version) {
        throw new RuntimeException(String.format("Unsupported version of CAD file: %d. Required version %s.", version, CAD_VERSION));
      }
      double x = stream.readDouble();
      double y = stream.readDouble();
      double w = stream.readDouble();
      double h = stream.readDouble();

      String layerName = "";
      List<CadRenderer.CadLayer> cadLayers = new ArrayList<>();
      Color color = Color.BLACK;
      GeneralPath[] paths = null;
      Color[] colors = null;
      boolean[] fill = null;
      int ncommand = 0;
      GeneralPath path = null;
      byte b;
      int windingRule = GeneralPath.WIND_NON_ZERO;

      while ((b = stream.readByte()) != CMD_END) {
        switch (b) {
          case CMD_BEGIN_LAYER:
            // A layer is complete only when the next one begins. paths is null before the first
            // layer, so nothing is added then.
            if (paths != null) {
              cadLayers.add(new CadRenderer.CadLayer(layerName, paths, colors, fill));
            }
            layerName = stream.readUTF();
            int ncommands = readSize(stream);
            // The arrays are sized from the declared count, so any slots left unfilled stay null.
            paths = new GeneralPath[ncommands];
            colors = new Color[ncommands];
            fill = new boolean[ncommands];
            ncommand = 0;
            break;
          case CMD_COLOR:
            // The int is packed ARGB with alpha kept, so 0x80FF0000 gives half-transparent red; it
            // applies to every path started after this.
            color = new Color(stream.readInt(), true);
            break;
          case CMD_STROKE_WIDTH:
            // The int becomes the winding rule of paths started later; paths that already exist
            // keep theirs.
            windingRule = stream.readInt();
            break;
          case CMD_NOOP:
            // starts a new path; the int that follows is its initial capacity
            checkPathIndex(paths, ncommand);
            path = new GeneralPath(windingRule, readSize(stream));
            paths[ncommand] = path;
            colors[ncommand] = color;
            ncommand++;
            break;
          case CMD_SET_FILLED:
            // Same as the previous command, except the fill flag is set at the current index
            // before the index advances, so flag and path share a slot.
            checkPathIndex(paths, ncommand);
            fill[ncommand] = true;
            path = new GeneralPath(windingRule, readSize(stream));
            paths[ncommand] = path;
            colors[ncommand] = color;
            ncommand++;
            break;
          case CMD_MOVE_TO:
            // Segment commands go to the most recently started path, which is null until a
            // path-start command has been read.
            path.moveTo(stream.readFloat(), stream.readFloat());
            break;
          case CMD_LINE_TO:
            path.lineTo(stream.readFloat(), stream.readFloat());
            break;
          case CMD_QUAD_TO:
            path.quadTo(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
            break;
          case CMD_CURVE_TO:
            path.curveTo(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(),
                    stream.readFloat(), stream.readFloat());
            break;
          case CMD_CLOSE_PATH:
            path.closePath();
            break;
          default:
            throw new RuntimeException(String.format("Invalid file format: unknown command byte: %X", b));
        }
      }

      // The last layer has no begin-layer command after it, so it is added here once the end byte
      // is seen.
      if (paths != null) {
        cadLayers.add(new CadRenderer.CadLayer(layerName, paths, colors, fill));
      }

      return new CadRenderer(cadLayers, x, y, w, h);
    } finally {
      stream.close();
    }
  }

  /**
   * Negative counts are rejected here because they would otherwise fail later as array sizes or
   * path capacities.
   */
  private static int readSize(DataInputStream stream) throws IOException {
    int size = stream.readInt();
    if (size < 0) {
      throw new RuntimeException(String.format("Invalid file format: negative size: %d", size));
    }
    return size;
  }

  /**
   * A path-start before any layer, or more paths than the layer declared, becomes a format error
   * instead of a NullPointerException or an index exception.
   */
  private static void checkPathIndex(GeneralPath[] paths, int index) {
    if (paths == null || index >= paths.length) {
      throw new RuntimeException("Invalid file format: path count exceeds layer size");
    }
  }
}
