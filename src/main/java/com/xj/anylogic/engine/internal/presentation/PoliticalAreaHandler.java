package com.xj.anylogic.engine.internal.presentation;

import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.layer.shape.areas.AreaHandler;
import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A subclass of AreaHandler that translates the dbf data into a Map of
 * PoliticalArea objects. The functions can be used to find areas by key
 * or by location.
 */
public final class PoliticalAreaHandler extends AreaHandler {

	private boolean initialized = false;

	public PoliticalAreaHandler(final SpatialIndex spatialIndex,
			final DrawingAttributes graphicsAttributes) {
		super(spatialIndex, graphicsAttributes);
	}

	@Override
	public final void initialize(final String prefix, final Properties props) {
		initialized = false;
		super.initialize(prefix, props);
	}

	/**
	 * Returns the PoliticalArea for a particular area key or ID.
	 * 
	 * @return The PoliticalArea for the key, if there is one. Otherwise null.
	 */
	public final PoliticalArea findPoliticalArea(final String key) {
		ensureInitialized();
		if (politicalAreas == null) {
			Debug.error("AreaHandler: initialization failed for "
					+ originalPrefix + "\n\tNo data will be displayed");
			return null;
		}
		if (key == null) {
			return null;
		}
		// Keys are stored upper-cased and interned, so lookups ignore case only if the same form
		// is used here.
		final String tmp = key.toUpperCase().intern();
		return (PoliticalArea) politicalAreas.get(tmp);
	}

	/**
	 * Fill in the PoliticalArea Hashtable for finding parts of area objects.
	 * Each PoliticalArea object is identified by the key value of its
	 * graphics.
	 * 
	 * @param graphics
	 *            OMGraphicList read from Shape file.
	 * @param results
	 *            the Hashtable for the PoliticalArea objects.
	 * @return the Hashtable for the PoliticalArea objects, as provided by caller
	 *         and possibly modified.
	 */
	public final Hashtable determinePoliticalAreas(
			final OMGraphicList graphics, final Hashtable results) {
		// A null graphics list leaves results untouched.
		if (graphics == null) {
			return results;
		}

		String name = null;
		String areaKey = null;
		final int size = graphics.size();

		for (int i = 0; i < size; i++) {
			final OMGraphic graphic = graphics.getOMGraphicAt(i);
			final Object obj = graphic.getAppObject();

			if (obj == null) {
				if (Debug.debugging("verbose"))
					Debug.error("AreaHandler: Caught a null app object for graphic #"+
										i);
			}

			else {
				if (obj instanceof java.util.List) {
					final java.util.List vec = (java.util.List) obj;
					// name keeps its last value between graphics, so a String app object gets the
					// name left by the previous List one.
					name = String.valueOf(vec.get(nameIndex));
					areaKey = String.valueOf(vec.get(keyIndex))
							.toUpperCase().intern();

					if (Debug.debugging("areas"))
						Debug.output("AreaHandler: looking at " + name
								+ ", " + areaKey);
				}

				else if (obj instanceof String) {

					// A String app object is used as the key as it is, without upper-casing.
					areaKey = (String) obj;
					if (Debug.debugging("areas"))
						Debug.output("AreaHandler: String app object, looking at "
								+ areaKey);
				}

				else {
					System.err.println("AreaHandler: Unidentified app object type " + obj);
					if (Debug.debugging("verbose"))
						Debug.output("AreaHandler: Unidentified app object type "
								+ obj);
				}

				// For an unknown app object type, areaKey still holds the key from the previous
				// graphic, so the graphic joins that area.
				PoliticalArea area = (PoliticalArea) results.get(areaKey);

				// The first graphic with a given key creates the area; later ones with the same
				// key are added to it.
				if (area == null) {
					area = new PoliticalArea(name, areaKey);
					results.put(areaKey, area);
				}

				area.addGraphic(graphic);
			}
		}
		if (Debug.debugging("areas")) {
			Debug.output("AreaHandler: Finished determinePoliticalAreas: "
					+ results.size() + " areas defined.");
		}
		return results;
	}

	/**
	 * Returns an array of PoliticalAreas that might contain the given
	 * coordinate. Uses the spatial index data to find PoliticalAreas that fit
	 * in the spatial bucket of the coordinate. Each area returned should be
	 * checked if the coordinates really are within the selected area.
	 * 
	 * @param lon
	 *            the longitude in decimal degrees
	 * @param lat
	 *            the latitude in decimal degrees
	 */
	public final PoliticalArea[] findPoliticalAreas(final double lon,
			final double lat) {
		ensureInitialized();
		final PoliticalArea[] retValue;
		final Set keys = new HashSet(1);
		final OMGraphicList omgl = getGraphics((float) lat,
				(float) lon - 0.0005f, (float) lat, (float) lon + 0.0005f);
		for (int i = 0; i < omgl.size(); i++) {
			final OMGraphic graphic = omgl.getOMGraphicAt(i);
			final Integer indexInt = (Integer) graphic.getAppObject();
			if (indexInt != null) {
				final String theKey = lookupAreaKey(indexInt);
				if (theKey != null) {
					// A set collapses several graphics of the same area into one key.
					keys.add(theKey.toUpperCase().intern());
				}
			}
		}
		retValue = new PoliticalArea[keys.size()];
		int i = 0;
		for (final Iterator it = keys.iterator(); it.hasNext();) {
			final String theKey = (String) it.next();
			final PoliticalArea area = findPoliticalArea(theKey);
			if (area != null) {
				retValue[i++] = area;
			}
		}
		// Keys with no matching area leave gaps, so the array is trimmed to the filled part.
		if (i < retValue.length) {
			final PoliticalArea[] smaller = new PoliticalArea[i];
			System.arraycopy(retValue, 0, smaller, 0, i);
			return smaller;
		}
		return retValue;
	}

	/**
	 * Get the first PoliticalArea that contains the specified point. If you
	 * need more than one, use findPoliticalAreas().
	 */
	public final PoliticalArea findPoliticalAreaAt(final double lon, final double lat) {
		ensureInitialized();

		final OMGraphicList omgl = getGraphics((float) lat,
				(float) lon - 0.0005f, (float) lat, (float) lon + 0.0005f);
		for (int i = 0; i < omgl.size(); i++) {
			final OMGraphic graphic = omgl.getOMGraphicAt(i);
			final Integer indexInt = (Integer) graphic.getAppObject();
			if (indexInt != null) {
				final String theKey = lookupAreaKey(indexInt);
				if (theKey != null) {
					final PoliticalArea pa = findPoliticalArea(theKey);

					if (pa != null) {
						return pa;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads the graphics and area table on first use or after initialize has cleared the flag;
	 * attribute data comes from dbfModel when present, otherwise infoFile.
	 */
	private void ensureInitialized() {
		if (politicalAreas == null || !initialized) {
			Debug
					.message("areas", "AreaHandler: initializing graphic attributes");
			initialize(originalPrefix, originalProperties);
			// attributes that could not be read were reported; politicalAreas stays null and nothing is found
			if (politicalAreas == null)
				return;

			if (omgraphics == null) {
				omgraphics = getGraphics();
				if (dbfModel != null) {
					loadDbfModelIntoGraphics(omgraphics);
				} else {
					infoFile.loadIntoGraphics(omgraphics);
				}
			}
			determinePoliticalAreas(omgraphics, politicalAreas);
			initialized = true;
			Debug.message("areas", "AreaHandler: completed initialization");
		}
	}

	/**
	 * Return a Collection of all the PoliticalAreas.
	 * 
	 * @return collection of PoliticalArea objects.
	 */
	public final Collection<PoliticalArea> getPoliticalAreas() {
		ensureInitialized();
		return Collections.unmodifiableCollection(politicalAreas.values());
	}

	/**
	 * @param id
	 *            the value in the dbf corresponding to the area.
	 */
	private String lookupAreaKey(final Integer id) {
		try {
			if (infoFile != null) {
				// Record ids start at 1 while stored rows start at 0, hence the minus one.
				final java.util.List vec = (java.util.List) infoFile.getRecord(id
						.intValue() - 1);
				if (vec != null) {
					return String.valueOf(vec.get(keyIndex));
				}
			} else if (dbfModel != null) {
				final Object obj = dbfModel.getValueAt(id.intValue() - 1,
						keyIndex);
				if (obj == null)
					return null;
				else if (obj instanceof String) {
					return (String) obj;
				} else {
					return obj.toString();
				}
			}
			return null;
		} catch (final ClassCastException e) {
            return null;
        }
	}
}
