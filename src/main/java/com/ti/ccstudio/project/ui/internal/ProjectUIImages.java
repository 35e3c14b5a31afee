package com.ti.ccstudio.project.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;

/**
 * Provides access to project-related icons used in the user interface.<br>
 * <br>
 * Paths are specified relative to the root of the plugin, including the file
 * extension.<br>
 * 
 */
@SuppressWarnings("nls")
public class ProjectUIImages {

	// Banner images
	
	public static final String BAN__NEW_PROJ = "icons/wizban/new_ccs_project_wiz.png";
	public static final String BAN__IMPORT_PROJ = "icons/wizban/import_ccs_project_wiz.png";

	// Images used in the UI
	
	public static final String IMG__IMPORT_PROJECT = "icons/etool16/import_project.gif";
	
	// Project tree icons
	
	public static final String IMG__DEVICE_FAMILY = "icons/obj16/deviceFamily.gif";
	public static final String IMG__TEMPLATE_GROUP = "icons/obj16/template_group.gif";
	public static final String IMG__PROJECT_TEMPLATE = "icons/obj16/project_template.gif";
	public static final String IMG__NEW_PROJECT = "icons/obj16/new_project.png";

	// Global icons
	
	public static final String IMG__CONFIGURATION = "icons/obj16/configuration.gif";
	public static final String IMG__PATH_VARIABLE__DIR = "icons/obj16/path_variable__dir.gif";
	public static final String IMG__PATH_VARIABLE__FILE = "icons/obj16/path_variable__file.gif";
	public static final String IMG__BUILD_VARIABLE = "icons/obj16/build_variable.gif";

	// Project icons
	
	public static final String IMG__LABEL = "icons/obj16/clabel_obj.gif";
	public static final String IMG__HFOLDER = "icons/obj16/hfolder_obj.gif";
	public static final String IMG__LIBFOLDER = "icons/obj16/libfolder_obj.gif";
	public static final String IMG__DEFINE = "icons/obj16/define_obj.gif";
	public static final String IMG__RESOURCE_EXPLORER = "icons/obj16/resource_explorer.png";
	public static final String IMG__SYSTEM = "icons/obj16/system.gif";
	
	public static final String IMG__DEPENDENCIES = "icons/obj16/dependencies.gif";
	public static final String IMG__GENERATED_SOURCE = "icons/obj16/generated_source.gif";
	public static final String IMG__REFERENCED_SOURCE = "icons/obj16/referenced_source.gif";
	
	// Overlays to augment the base resource icons with info, warning, error and link icons
	
	public static final String OVR__ERROR = "icons/ovr16/error_ovr.gif";
	public static final String OVR__WARNING = "icons/ovr16/warning_ovr.gif";
	public static final String OVR__INFO = "icons/ovr16/info_ovr.gif";
	public static final String OVR__LINK = "icons/ovr16/link_ovr.png";
	
	public static enum OverlayPosition {
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}
	
	/**
	 * This is created at class load from the workbench display, so the workbench must be running
	 * before this class is first used.
	 */
	private static ImageRegistry registry = new ImageRegistry(PlatformUI.getWorkbench().getDisplay());
	
	/** Maps ImageDescriptors to IDs which can be used with the ImageRegistry */
	private static Map<ImageDescriptor, String> descriptorsToKeys = new HashMap<ImageDescriptor, String>();

	private static Integer dynamicKey = 0;
	
	/**
	 * Used by {@link ProjectUIImages} to merge an overlay image with a base image.
	 */
	private static class OverlayImageDescriptor extends CompositeImageDescriptor {
		
		private Image base;
		private Image overlay;
		private OverlayPosition position;
		private Point size;
		private int hashCode;
		
		public OverlayImageDescriptor(Image base, Image overlay, OverlayPosition position) {
			this.base = base;
			this.overlay = overlay;
			this.position = position;
			// The composite takes the base image's size, and overlay offsets are measured against
			// it.
			this.size = new Point(base.getImageData().width, base.getImageData().height);
			// Position is left out of the hash, so the same pair in different corners shares a
			// hash code and only equals tells them apart. XOR is symmetric, so swapping base and
			// overlay also gives the same hash.
			this.hashCode = base.hashCode() ^ overlay.hashCode();
		}
		
		@Override
		public int hashCode() {
			return hashCode;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (getClass() != obj.getClass()) {
				return false;
			}
			
			OverlayImageDescriptor other = (OverlayImageDescriptor)obj;
			// Two descriptors with the same base, overlay and position count as equal, so
			// descriptorsToKeys reuses the existing registry key instead of registering a new
			// entry on every call.
			if (base.equals(other.base) && overlay.equals(other.overlay) && position == other.position) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Point getSize() {
			return size;
		}

		@Override
		protected void drawCompositeImage(int width, int height) {
			// The base is drawn first so that the overlay is painted on top of it.
			this.drawImage(base.getImageData(), 0, 0);
			
			if (position == OverlayPosition.TOP_LEFT) {
				this.drawImage(overlay.getImageData(), 0, 0);
			} else if(position == OverlayPosition.TOP_RIGHT) {
				// The overlay is right-aligned. For example, a 16x16 base with a 7x8 overlay puts
				// it at x = 16 - 7 = 9, y = 0.
				this.drawImage(overlay.getImageData(), size.x - overlay.getImageData().width, 0);
			} else if(position == OverlayPosition.BOTTOM_LEFT) {
				// The overlay is bottom-aligned. With the same sizes, y = 16 - 8 = 8.
				this.drawImage(overlay.getImageData(), 0, size.y - overlay.getImageData().height);
			} else if(position == OverlayPosition.BOTTOM_RIGHT) {
				// Overlay on bottom right
				this.drawImage(overlay.getImageData(), size.x - overlay.getImageData().width, size.y - overlay.getImageData().height);
			}
		}
	}

	/**
	 * This class has only static members and is never instantiated.
	 */
	private ProjectUIImages() {}
	
	/**
	 * Returns the ImageDescriptor that corresponds to the specified path.
	 * 
	 * @param pluginRelativePath Path relative to the root of the plugin.
	 * @return the ImageDescriptor for the given path.
	 */
	public static ImageDescriptor getImageDescriptor(String pluginRelativePath) {
		return ProjectUIPlugin.getImageDescriptor(pluginRelativePath);
	}
	
	/**
	 * Returns the Image that corresponds to the specified path.
	 * 
	 * @param pluginRelativePath Path relative to the root of the plugin.
	 * @return The Image that corresponds to the specified path
	 */
	public static Image getImage(String pluginRelativePath) {
		// Retrieve the image from the registry if possible
		Image img = registry.get(pluginRelativePath);
		
		// If the image has not been created, create it and add it to the registry
		if (img == null) {
			// Each path creates its image only once. After that the registry owns it and disposes
			// it along with the display, so callers must not dispose returned images.
			img = ProjectUIPlugin.getImageDescriptor(pluginRelativePath).createImage();
			registry.put(pluginRelativePath, img);
		}
		
		return img;
	}
	
	/**
	 * Returns an Image that corresponds to the given ImageDescriptor. This method is used for
	 * composite images that cannot be created by simply specifying a path relative to the root
	 * of the plugin.
	 * 
	 * @param descriptor  The ImageDescriptor 
	 * @return The Image registered for the given ImageDescriptor
	 */
	public static Image getImage(ImageDescriptor descriptor) {
		// Retrieve the registry ID for this descriptor
		String id = descriptorsToKeys.get(descriptor);
		
		// If there is no ID yet, create one and register the descriptor under it
		if (id == null) {
			// Keys are plain counter values ("0", "1", ...) and share the registry with the path
			// keys used by getImage(String). Each distinct descriptor keeps its key for the life
			// of the class, since entries are never removed.
			descriptorsToKeys.put(descriptor, (id = Integer.toString(dynamicKey++)));
			// The registry stores only the descriptor here and creates the image on the first get.
			// That is also when drawCompositeImage runs, so the base image must not be disposed
			// before then.
			registry.put(id, descriptor);
		}
		
		return registry.get(id);
	}
	
	/**
	 * Returns an image that is a composite of the base icon with the overlay icon placed at
	 * the lower-left corner of the base icon.
	 * 
	 * @param base  Base image
	 * @param overlayPath  Path to the overlay image
	 * @return An image composite of the base icon with the given overlay icon
	 */
	public static Image getImageWithOverlay(Image base, String overlayPath) {
		// Bottom-left is the default corner.
		return getImageWithOverlay(base, overlayPath, OverlayPosition.BOTTOM_LEFT);
	}
	
	/**
	 * Returns an image with an overlay placed in the specified position.
	 * 
	 * @see #getImageWithOverlay(Image, String)
	 * 
	 * @param base  Base image
	 * @param overlayPath  Path to the overlay image
	 * @param position  Position of the overlay
	 * @return An image with an overlay placed in the specified position
	 */
	public static Image getImageWithOverlay(Image base, String overlayPath,
			OverlayPosition position) {
		return getImage(getImageDescriptorWithOverlay(base, overlayPath, position));
	}
	
	/**
	 * Returns an image descriptor that is a composite of the overlay icon on top of the base icon.
	 * 
	 * @see #getImageWithOverlay(Image, String, OverlayPosition)
	 * 
	 * @param base  Base icon
	 * @param overlayPath  Path to the overlay icon
	 * @param position Position of the overlay icon
	 * @return An image descriptor that is a composite of the overlay icon on top of the base icon
	 */
	public static ImageDescriptor getImageDescriptorWithOverlay(Image base, String overlayPath,
			OverlayPosition position) {
		// The overlay comes from the per-path cache, so repeated calls pass the same Image
		// instance, which keeps descriptor equality working.
		Image overlay = getImage(overlayPath);
		return new OverlayImageDescriptor(base, overlay, position);
	}
	
}
