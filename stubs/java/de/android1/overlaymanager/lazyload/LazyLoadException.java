// Stand-in for the OverlayManager library's de.android1.overlaymanager.lazyload.LazyLoadException: a failed lazy load.
package de.android1.overlaymanager.lazyload;

public class LazyLoadException extends Exception {
	private static final long serialVersionUID = 1L;
}
