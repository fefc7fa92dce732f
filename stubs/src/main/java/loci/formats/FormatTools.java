// Stand-in for Bio-Formats (not served by any registry here): only what HGOMEplugins calls.
package loci.formats;

/**
 * Plane index rasterisation. The dimension order (XYZCT, XYZTC, XYCZT, XYCTZ, XYTZC or XYTCZ)
 * names the dimension that varies fastest first after X and Y.
 */
public class FormatTools {

	/** Returns the plane index of the coordinates z, c, t. */
	public static int getIndex(String order, int sizeZ, int sizeC, int sizeT, int num,
			int z, int c, int t){
		int[] sizes = {sizeZ, sizeC, sizeT};
		int[] coords = {z, c, t};
		int index = 0;
		int step = 1;
		for(int i = 2; i < 5; i++){
			int dim = getDim(order, i);
			index += coords[dim] * step;
			step *= sizes[dim];
		}
		return index;
	}

	/** Returns the coordinates {z, c, t} of the plane index. */
	public static int[] getZCTCoords(String order, int sizeZ, int sizeC, int sizeT, int num,
			int index){
		int[] sizes = {sizeZ, sizeC, sizeT};
		int[] coords = new int[3];
		for(int i = 2; i < 5; i++){
			int dim = getDim(order, i);
			coords[dim] = index % sizes[dim];
			index /= sizes[dim];
		}
		return coords;
	}

	/** 0 for Z, 1 for C, 2 for T at position i of the order. */
	private static int getDim(String order, int i){
		if(order == null || order.length() != 5 || !order.startsWith("XY")
				|| order.indexOf('Z') < 2 || order.indexOf('C') < 2 || order.indexOf('T') < 2){
			throw new IllegalArgumentException("Invalid dimension order: " + order);
		}
		return "ZCT".indexOf(order.charAt(i));
	}
}
