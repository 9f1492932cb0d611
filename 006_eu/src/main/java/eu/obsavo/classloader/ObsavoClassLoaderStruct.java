/*
 * Pairs a parent class loader with jar URLs and serves as the map key under which
 * ObsavoClassLoaderPool pools class loaders. Two structs are equal when their parents are equal
 * and their URL lists hold equal URLs in the same order.
 */
package eu.obsavo.classloader;

import com.google.common.base.MoreObjects;

import java.net.URL;
import java.util.List;
import java.util.Objects;

public class ObsavoClassLoaderStruct {
	public final ClassLoader parent;
	public final List<URL> jarsUrls;

	public ClassLoader getClassLoaderParent() {
		return this.parent;
	}

	public URL[] getJarsUrls() {
		return jarsUrls.toArray(new URL[jarsUrls.size()]);
	}

	public ObsavoClassLoaderStruct(ClassLoader parent, List<URL> jarsUrls) {
		this.parent = parent;
		// The list is stored as given, so changing it after the struct is used as a key changes
		// its hash.
		this.jarsUrls = jarsUrls;
	}

	@Override
	public int hashCode() {
		return Objects.hash(parent, jarsUrls);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ObsavoClassLoaderStruct)) {
			return false;
		}
		ObsavoClassLoaderStruct other = (ObsavoClassLoaderStruct) obj;
		// Comparing the arrays element by element gives the same result as comparing the lists,
		// which keeps equals consistent with hashCode.
		return Objects.equals(other.parent, this.parent) && Objects.deepEquals(other.getJarsUrls(), this.getJarsUrls());
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("parent", this.parent).add("urls", this.jarsUrls).toString();
	}
}
