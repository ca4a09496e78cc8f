package com.tordarel.license;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Global class for {@link LicenseSource} couplings. All {@link CloverLicense}s stored
 * on producted {@link LicenseSource}s are available here. A user of Clover Engine can check
 * various information about application permissions based on user's licenses. 
 * 
 * 
 *
 */
public class LicenseManager {
	/**
	 * Order matters: removeLicense stops at the first source that reports a removal.
	 */
	private List<LicenseSource> licenseSources = new ArrayList<LicenseSource>();
	private CloverProduct defaultProduct = null;
	
	private LicenseStorage licenseStorage = null;

	/** LicenseManager is a singleton object */
	private static LicenseManager instance = null;

	/**
	 * @return a singleton instance of LicenseManager
	 */
	public static LicenseManager getInstance() {
		// Lazily created and unsynchronised, so the first calls must not race.
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}
	
	private LicenseManager() {
		// empty
	}

	/** reinitializes license manager - in particular it clears all {@link #licenseSources} */
	public void reinit() {
		this.licenseSources.clear();
		defaultProduct = null;
		licenseStorage = null;
	}

	/**
	 * Adds a given LicenseSource to {@link #licenseSources}.
	 * @param licenseSource
	 * @return true if the collection changed as a result of the call
	 */
	public boolean addLicenseSource(LicenseSource licenseSource) {
		// Duplicates, by equals, are refused, so a source is queried only once per lookup.
		if (!licenseSources.contains(licenseSource)) {
			return licenseSources.add(licenseSource);
		} else return false;
	}

	/**
	 * Sets default {@link CloverProduct}. This is useful if no particular product is specified
	 * when some license information is requested.
	 * @param product
	 */
	public void setDefaultProduct(CloverProduct product) {
		this.defaultProduct = product;
	}

	/**
	 * Removes given LicenseSource from {@link #licenseSources}.
	 * @param licenseSource
	 * @return true if the collection changed as a result of the call
	 */
	public boolean removeLicenseSource(LicenseSource licenseSource) {
		return licenseSources.remove(licenseSource);
	}

	/**
	 * @return descriptions of all {@link #licenseSources}
	 */
	public List<String> getSourcesDescriptions() {
		List<String> ret = new ArrayList<String>();
		String description;
		for (LicenseSource source : licenseSources) {
			description = source.getDescription();
			if (description != null) ret.add(description);
		}
		return ret;
	}

	/**
	 * Sets the primary {@link LicenseStorage} used for storing licenses.
	 * @param licenseStorage
	 */
	public void setLicenseStorage(LicenseStorage licenseStorage) {
		this.licenseStorage = licenseStorage;
	}
	
	/**
	 * Falls back to the default product only when none is given. The default may itself be null.
	 */
	private CloverProduct getProductToCheck(CloverProduct product) {
		if (product != null) {
			return product;
		} else {
			return defaultProduct;
		}
	}

	/**
	 * @param product
	 * @param key
	 * @return stored feature for given product and key is positively valued in any license
	 */
	public boolean isLicensed(CloverProduct product, String key) {
		return isLicensed(product, key, false);
	}

	/**
	 * @param product
	 * @param key
	 * @param fromMostRecentLicenseOnly
	 * @return stored feature for given product and key is positively valued in any license
	 */
	public boolean isLicensed(CloverProduct product, String key, boolean fromMostRecentLicenseOnly) {
		// Only the newest valid compatible license counts. A false there is final even if older
		// licenses grant the feature.
		if (fromMostRecentLicenseOnly) {
			String license = getMostRecentLicensedValue(product,key);
			if (license == null) return false;
			else {
				try {
					// Boolean.parseBoolean does not throw. Anything other than "true", ignoring
					// case, is false.
					boolean b = Boolean.parseBoolean(license);
					return b;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		String[] licenses = getLicensedValue(product,key);
		if (licenses == null) return false;
		else {
			for (int i = 0; i < licenses.length; i++) {
				try {
					boolean b = Boolean.parseBoolean(licenses[i]);
					if (b) return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * @param product
	 * @param key
	 * @return stored feature value in the most recent valid license
	 */
	public String getMostRecentLicensedValue(CloverProduct product, String key) {
		CloverLicense license = getMostRecentCloverLicense(product);
		if (license != null) {
			return license.getLicensedValue(product, key);
		} else return null;
	}

	
	/**
	 * @param product
	 * @param key
	 * @return Collection of stored features for given product and key are found in {@link #licenseSources}
	 */
	public String[] getLicensedValue(CloverProduct product, String key) {
		List<String> ret = new ArrayList<String>();
		String[] features;
		for (LicenseSource source : licenseSources) {
			// Each source receives the default product when none is given, but
			// getMostRecentLicensedValue does not apply this fallback.
			features = source.getLicensedValue(getProductToCheck(product), key);
			if (features != null) {
				for (String feature : features) {
					ret.add(feature);
				}
			}
		}
		// Null, not an empty array, means no value. Callers test for null.
		if (ret.size() == 0) return null;
		else return ret.toArray(new String[0]);
	}

	/**
	 * @param product
	 * @param key
	 * @return Collection of stored features for given product and key are found in {@link #licenseSources} casted to int
	 */
	public int[] getLicensedValueInt(CloverProduct product, String key) {
		String[] tmp = getLicensedValue(product,key);
		if (tmp == null) return null;
		else {
			int[] ints = new int[tmp.length];
			for (int i = 0; i < tmp.length; i++) {
				try {
					// A single non-numeric value voids the whole result, which callers then treat
					// as "not found".
					ints[i] = Integer.parseInt(tmp[i]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return null;
				}
			}
			return ints;
		}
	}

	/**
	 * @param product
	 * @param key
	 * @return min from Collection of stored features for given product and key are found in {@link #licenseSources} casted to int
	 */
	public int getLicensedValueIntMin(CloverProduct product, String key) {
		int[] tmp = getLicensedValueInt(product,key);
		int min = Integer.MAX_VALUE;
		// Not found gives MAX_VALUE. For example, a limit read this way becomes unlimited.
		if (tmp == null) return min;
		for (int item : tmp) {
			if (item < min) min = item;
		}
		return min;
	}

	/**
	 * @param product
	 * @param key
	 * @return max from Collection of stored features for given product and key are found in {@link #licenseSources} casted to int
	 */
	public int getLicensedValueIntMax(CloverProduct product, String key) {
		int[] tmp = getLicensedValueInt(product,key);
		int max = Integer.MIN_VALUE;
		// Not found gives MIN_VALUE.
		if (tmp == null) return max;
		for (int item : tmp) {
			if (item > max) max = item;
		}
		return max;
	}

	/**
	 * @param product
	 * @param key
	 * @return always null
	 */
	public Date[] getLicensedValueDate(CloverProduct product, String key) {
		return null;
	}

	/**
	 * Collects licenses from all sources
	 * @return all stored licenses
	 */
	public List<LicenseDescriptor> getAllLicenses() {
		List<LicenseDescriptor> ret = new ArrayList<LicenseDescriptor>();
		for (LicenseSource licenseSource : licenseSources) {
			List<LicenseDescriptor> tmp = licenseSource.getAllLicenses();
			if (tmp != null) {
				ret.addAll(tmp);
			}
		}
		return ret;
	}

	/**
	 * @param product
	 * @return the most recent non expired valid license (containing given product according to version compatibility) stored in {@link #licenseSources}
	 */
	private CloverLicense getMostRecentCloverLicense(CloverProduct product) {
		// Only sources extending AbstractLicenseSource take part. Expired licenses are skipped,
		// and on a timestamp tie the first one found wins.
		if (product == null) return null;
		CloverLicense ret = null;
		for (CloverLicense license : getAllCloverLicenses()) {
			if (license.isCompatibleWithProduct(product)) {
				if (!license.isExpired()) {
					if (ret == null || ret.getGenerationTimestamp() < license.getGenerationTimestamp()) {
						ret = license;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Uses getMostRecentCloverLicense(CloverProduct)
	 * @param product
	 * @return the most recent non expired valid license (containing given product according to version compatibility) stored in {@link #licenseSources}
	 */
	public LicenseDescriptor getMostRecentLicense(CloverProduct product) {
		if (product == null) return null;
		CloverLicense ret = getMostRecentCloverLicense(product);
		if (ret != null) {
			return ret.createLicenseDescriptor();
		} else return null;
	}

	/**
	 * @param product
	 * @return all licenses containing a CloverProduct with version and id compatible with <code>product</code>
	 */
	public List<LicenseDescriptor> getLicenses(CloverProduct product) {
		if (product == null) return getAllLicenses();
		List<LicenseDescriptor> ret = new ArrayList<LicenseDescriptor>();
		List<CloverProduct> products;
		for (LicenseDescriptor license : getAllLicenses()) {
			products = license.getProducts();
			// A license is added once per compatible product, so a license with two compatible
			// products appears twice.
			for (Iterator iterator = products.iterator(); iterator.hasNext();) {
				CloverProduct storedProduct = (CloverProduct) iterator.next();
				if (storedProduct != null) {
					if (product.isCompatible(storedProduct)) {
						ret.add(license);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @return all {@link CloverLicense}s stored in all {@link #licenseSources}
	 */
	private List<CloverLicense> getAllCloverLicenses() {
		List<CloverLicense> ret = new ArrayList<CloverLicense>();
		for (LicenseSource licenseSource : licenseSources) {
			// Sources that expose only LicenseSource contribute nothing here, so they are not
			// considered for replacement or for "most recent".
			if (licenseSource instanceof AbstractLicenseSource) {
				AbstractLicenseSource als = (AbstractLicenseSource)licenseSource;
				List<CloverLicense> tmp = als.getAllCloverLicenses();
				if (tmp != null) {
					ret.addAll(tmp);
				}
			}			
		}
		return ret;
	}

	/**
	 * @param licenseStream
	 * @return license extracted from given stream
	 */
	public LicenseDescriptor parseLicense(InputStream licenseStream) throws IOException, ParseException {
			CloverLicense license = LicenseParser.parseLicense(licenseStream);
			if (license != null) return license.createLicenseDescriptor();
			else return null;
	}
	
	/**
	 * @param licenseDescriptor
	 * @param replace
	 * @return true if the stored license replaced any other license
	 * @throws ParseException
	 * @throws IOException
	 */
	public boolean storeLicense(LicenseDescriptor licenseDescriptor, boolean replace) throws IOException, ParseException {
		boolean ret = false;
		if (licenseStorage != null) {
			// The license list is read after storing, so it may include the new license.
			// isReplacementOf returns false for the license itself only when it is the same
			// instance.
			CloverLicense license = licenseStorage.storeLicense(licenseDescriptor, replace);
			if (license != null) {
				List<CloverLicense> cls = getAllCloverLicenses();
				for (CloverLicense oldLicense : cls) {
					if (license.isReplacementOf(oldLicense)) {
						// Removal is by license number, from the first source that accepts it.
						removeLicense(oldLicense.getLicenseNo());
						ret = true;
					}
				}
			}
			return ret;
		} else throw new NullPointerException("No license storage available");
	}

	/**
	 * Removes specified license from the source it's been stored on.
	 * @param licenseNo
	 * @return true if some source removed the license
	 */
	public boolean removeLicense(String licenseNo) {
		for (LicenseSource source : licenseSources) {
			if (source.removeLicense(licenseNo)) return true;
		}
		return false;
	}

	/**
	 * @param product
	 * @return true if the product is expired in all {@link #licenseSources}
	 */
	public boolean isExpired(CloverProduct product) {
		// With no sources at all, every product counts as expired.
		boolean ret = true;
		for (LicenseSource source : licenseSources) {
			if (!source.isExpired(product)) return false;
		}
		return ret;
	}

	/**
	 * @param product
	 * @return the highest valid license type found in {@link #licenseSources}
	 */
	public LicenseType getLicenseType(CloverProduct product) {
		LicenseType ret = null;
		LicenseType tmp;
		for (LicenseSource source : licenseSources) {
			tmp = source.getLicenseType(product);
			if (tmp != null) {
				// The highest value in LicenseType's natural order wins across sources.
				if (ret == null || ret.compareTo(tmp) < 0) {
					ret = tmp;
				}
			}
		}
		return ret;
	}

	/**
	 * @return if highest valid license found in {@link #licenseSources} is a evaluation license
	 */
	public boolean isEvaluation(CloverProduct product) {
		return getLicenseType(product) == LicenseType.EVALUATION;
	}
	/**
	 * @return if highest valid license found in {@link #licenseSources} is a evaluation license
	 */
	public boolean isEvaluation(String productId, int major, int minor) {
		// Major or minor of 0 or less gives a product with NO_VERSION, which matches any licensed
		// version.
		return isEvaluation(new CloverProduct(null, productId, major, minor));
	}
	/**
	 * @return if highest valid license found in {@link #licenseSources} is a community license
	 */
	public boolean isCommunity(CloverProduct product) {
		return getLicenseType(product) == LicenseType.COMMUNITY;
	}
	/**
	 * @return if highest valid license found in {@link #licenseSources} is a community license
	 */
	public boolean isCommunity(String productId, int major, int minor) {
		return isCommunity(new CloverProduct(null, productId, major, minor));
	}
	/**
	 * @return if highest valid license found in {@link #licenseSources} is a commercial license
	 */
	public boolean isCommercial(CloverProduct product) {
		return getLicenseType(product) == LicenseType.COMMERCIAL;
	}
	/**
	 * @return if highest valid license found in {@link #licenseSources} is a commercial license
	 */
	public boolean isCommercial(String productId, int major, int minor) {
		return isCommercial(new CloverProduct(null, productId, major, minor));
	}
}
