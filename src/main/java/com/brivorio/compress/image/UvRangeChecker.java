/*
 * Checks the texture coordinates of mesh faces whose materials use a given image file, and brings
 * them into the image either by clamping or by padding the image. checkUV walks the materials,
 * recurses through the object tree and scans each matching face group. It counts coordinates
 * outside 0..1 and records the U and V extremes in shared fields. padImage then grows the image
 * with wrapped copies of its own pixels to cover those extremes and rescales the coordinates onto
 * the padded image, so it depends on an earlier checkUV for the same image.
 */
package com.brivorio.compress.image;

import com.brivorio.master.model.EllipticalHermiteLoftModel;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class UvRangeChecker {

    private MasterModel model;

    public UvRangeChecker(MasterModel mmod) {

        model = mmod;

    }

    /**
     * Returns false both when every coordinate is in range and when no material uses the image.
     * With repair set, out-of-range values are clamped in the in-memory map tables.
     */
    public boolean checkUV(String image_file,boolean repair) {

        // see if any don't fall within 0..1

        return checkImageUVs(image_file, model.getObjects().getObject(), repair) > 0;

    }

    public float getMaxInvalidUV() {
        return maxInvalidUV;
    }

    /**
     * Holds the out-of-range value farthest from 0.5 seen with repair off, or 1000 when a lofted
     * mesh uses the image.
     */
    private float maxInvalidUV;

    private int checkImageUVs(String imfile, Vector objects, boolean repair) {

        // Resetting the bounds keeps an earlier image's extremes out of this check.
        maxInvalidUV = 0.5f;

        minU = Float.MAX_VALUE;
        maxU = -Float.MAX_VALUE;
        minV = Float.MAX_VALUE;
        maxV = -Float.MAX_VALUE;

        // -1 means no material matched; Math.max lifts it to 0 on the first match before adding.
        int n_inv = -1;
        MaterialsModel mats = model.getMaterials();
        Vector mat_vec = mats.getMaterial();
        for (int i = 0; i < mat_vec.size(); i++) {
            MaterialModel mat = (MaterialModel) mat_vec.elementAt(i);
            if (mat.getImage() != null) {

                if (mat.getImage().equalsIgnoreCase(imfile)) {

                    n_inv = Math.max(n_inv, 0) + countInvalidInObjects(mat.getID(), objects, repair);

                }
            }

        }

        return n_inv;

    }

    /**
     * Hold the extremes of every scanned coordinate, taken before clamping and kept across all
     * materials of one check.
     */
    float minU, maxU, minV, maxV;

    private int countInvalidInObjects(String mat_id, Vector objects, boolean repair) {

        int n_inv = 0;
        if (objects == null) {
            return 0;
        }

        for (int i = 0; i < objects.size(); i++) {
            ObjectModel cur_obj = (ObjectModel) objects.elementAt(i);
            if (cur_obj != null) {

                n_inv += countInvalidInObjects(mat_id, cur_obj.getObject(), repair);

                String cur_id = cur_obj.getID();
                MeshModel cur_mesh = cur_obj.getCurrentMesh();
                if (cur_mesh != null) {
                    // A lofted mesh using the material is not scanned: it returns 1000 at once and
                    // skips the rest of this level.
                    if (cur_mesh instanceof EllipticalHermiteLoftModel) {
                        if (((EllipticalHermiteLoftModel) cur_mesh).getMaterial().equals(mat_id)) {
                            maxInvalidUV = 1000f;
                            return 1000;
                        }
                    } else {
                        FacesModel faces = cur_mesh.getFaces();
                        if (faces != null) {
                            Vector groups = faces.getGroup();
                            // f_pos advances over every group, matching or not, since groups
                            // occupy consecutive faces of the face table.
                            int f_pos = 0;
                            for (int j = 0; j < groups.size(); j++) {
                                GroupModel gro = (GroupModel) groups.elementAt(j);
                                int count = gro.getCount();
                                String mid = gro.getMaterial();
                                if (mid.equals(mat_id)) {
                                    n_inv += countInvalidInFaces(mat_id, cur_mesh, faces, f_pos, count, repair);
                                }
                                f_pos += count;
                            }
                        }
                    }
                }

            }
        }

        return n_inv;

    }

    /**
     * Reads slots 3 through stride - 2 of each face row as indices into the interleaved U,V map
     * table. Each out-of-range U or V counts once, so one entry can add 2.
     */
    private int countInvalidInFaces(String mat_id, MeshModel mesh, FacesModel faces, int f_offset, int count, boolean repair) {

        int stride = faces.getFaceTableStride();
        int[] face_table = faces.getFaceTable();

        float[] maptable = mesh.getMaps().getMapTable();

        int f_pos = f_offset * stride;

        int result = 0;

        // Marks entries already seen in this group, so an entry shared by several faces is counted
        // and clamped once.
        boolean[] done = new boolean[maptable.length / 2];

        for (int i = 0; i < count; i++) {
            for (int j = 3; j < stride - 1; j++) {
                int f_index = face_table[f_pos + j];

                if (done[f_index]) {
                    continue;
                }
                float curU = maptable[2 * f_index];

                // An exact 1 is treated as lying inside 0..1, so it counts as valid and caps its
                // effect on maxU at 0.999999.
                if (curU == 1f) {
                    curU = 0.999999f;
                }

                if (curU < minU) {
                    minU = curU;
                }
                if (curU > maxU) {
                    maxU = curU;
                }

                if (curU < 0 || curU >= 1) {
                    result++;
                    if (repair) {
                        float newU = curU;
                        if (newU < 0) {
                            newU = 0;
                        }
                        if (newU >= 1) {
                            newU = 1;
                        }
                        maptable[2 * f_index] = newU;
                    } else if (Math.abs(curU - 0.5f) >= Math.abs(maxInvalidUV - 0.5f)) {
                        maxInvalidUV = curU;
                    }
                }

                float curV = maptable[2 * f_index + 1];
                if (curV == 1f) {
                    curV = 0.999999f;
                }
                if (curV < minV) {
                    minV = curV;
                }
                if (curV > maxV) {
                    maxV = curV;
                }

                if (curV < 0 || curV >= 1) {
                    result++;
                    if (repair) {
                        float newV = curV;
                        if (newV < 0) {
                            newV = 0;
                        }
                        if (newV >= 1) {
                            newV = 1;
                        }
                        maptable[2 * f_index + 1] = newV;
                    } else if (Math.abs(curV - 0.5f) >= Math.abs(maxInvalidUV - 0.5f)) {
                        maxInvalidUV = curV;
                    }
                }
                done[f_index] = true;
            }

            f_pos += stride;
        }

        return result;

    }

    /**
     * Write the UV mapping table back into model file using mesh data source
     *
     * @param mesh
     * @param maptab
     */
    void writeUVs(MeshModel mesh, float[] maptab) {

        String tab_src = mesh.getMaps().getSrc();

        model.getDataSource().putFloats(tab_src, maptab);

    }

    /**
     * Fix out of range uv's via padding from opposite edge of bitmap. Pad out to
     * >= 0 .. <= 1
     *
     * @param imageCache
     * @param image_file
     * @param pix_vec
     * @return false if the padded image would be too large
     */
    boolean padImage(ImageCache imageCache, String image_file, int[] pix_vec) {

        Image orig_im = imageCache.getImage(image_file);

        int orig_w = orig_im.getWidth(null);
        int orig_h = orig_im.getHeight(null);

        // Each margin is the overshoot times the image size: minU -0.2 on a 1000-pixel width gives
        // 200 columns. Bounds that do not overshoot are pinned to 0 or 1 for the later
        // normalization.
        int left = 0;
        if (minU < 0) {
            left = (int) (Math.abs(minU) * orig_w);
        } else {
            minU = 0;
        }

        int right = 0;
        if (maxU > 1) {
            right = (int) (Math.abs(maxU - 1) * orig_w);
        } else {
            maxU = 1;
        }

        // Rows run top down, so a minV below 0 adds rows at the bottom and a maxV above 1 adds
        // rows at the top.
        int bottom = 0;
        if (minV < 0) {
            bottom = (int) (Math.abs(minV) * orig_h);
        } else {
            minV = 0;
        }

        int top = 0;
        if (maxV > 1) {
            top = (int) (Math.abs(1 - maxV) * orig_h);
        } else {
            maxV = 1;
        }

        int new_w = left + orig_w + right;
        int new_h = top + orig_h + bottom;

        // For 1000x1000 with 200 columns on the left and 300 rows on top, 1200 * 1300 = 1.56
        // million pixels passes the 2 million limit.
        if (new_w * new_h > 2 * (orig_w * orig_h)) {
            return false;
        }

        BufferedImage bim = new BufferedImage(new_w, new_h, BufferedImage.TYPE_INT_ARGB);

        // The margins stay transparent until the passes below fill them.
        bim.setRGB(left, top, orig_w, orig_h, pix_vec, 0, orig_w);

        int[] work_vec = new int[new_w * new_h];

        bim.getRGB(0, 0, new_w, new_h, work_vec, 0, new_w);

        // Each margin repeats the opposite edge as a tiled texture would: the column just left of
        // the original copies its last column, and the row just below copies its first row.
        int src = 0, dst = 0;
        for (int k = top; k < top + orig_h; k++) {
            src = left + orig_w - 1;
            for (dst = left - 1; dst >= 0; dst--, src--) {
                work_vec[k * new_w + dst] = work_vec[k * new_w + src];
            }
        }

        // Spans the left margin too, so the wrapped columns from the first pass carry down.
        for (int m = 0; m < left + orig_w; m++) {
            src = top;
            for (dst = top + orig_h; dst < new_h; dst++, src++) {
                work_vec[dst * new_w + m] = work_vec[src * new_w + m];
            }
        }

        for (int k = top; k < new_h; k++) {
            src = left;
            for (dst = left + orig_w; dst < new_w; dst++, src++) {
                work_vec[k * new_w + dst] = work_vec[k * new_w + src];
            }
        }

        // Copies full rows, so the top corners take what the three earlier passes wrote; the
        // passes rely on this order to fill the corners.
        for (int m = 0; m < new_w; m++) {
            src = top + orig_h - 1;
            for (dst = top - 1; dst >= 0; dst--, src--) {
                work_vec[dst * new_w + m] = work_vec[src * new_w + m];
            }
        }

        bim.setRGB(0, 0, new_w, new_h, work_vec, 0, new_w);

        imageCache.putImage(bim, image_file);

        // Maps the coordinates onto the padded image using the bounds adjusted above; the returned
        // count is ignored.
        countImageInvalid(image_file);
        
        return true;

    }

    private int countImageInvalid(String imfile) {

        // Uses the same traversal as checkImageUVs, except that lofted meshes are not
        // special-cased and faces are normalized instead of counted.
        int n_inv = -1;
        MaterialsModel mats = model.getMaterials();
        Vector mat_vec = mats.getMaterial();
        for (int i = 0; i < mat_vec.size(); i++) {
            MaterialModel mat = (MaterialModel) mat_vec.elementAt(i);
            if (mat.getImage() != null) {
                if (mat.getImage().equalsIgnoreCase(imfile)) {
                    n_inv = Math.max(n_inv, 0) + countMaterialInvalid(mat.getID(), model.getObjects().getObject());

                }
            }

        }

        return n_inv;

    }

    private int countMaterialInvalid(String mat_id, Vector objects) {

        int n_inv = 0;
        if (objects == null) {
            return 0;
        }

        for (int i = 0; i < objects.size(); i++) {
            ObjectModel cur_obj = (ObjectModel) objects.elementAt(i);
            if (cur_obj != null) {

                n_inv += countMaterialInvalid(mat_id, cur_obj.getObject());

                String cur_id = cur_obj.getID();
                MeshModel cur_mesh = cur_obj.getCurrentMesh();
                if (cur_mesh != null) {
                    FacesModel faces = cur_mesh.getFaces();
                    if (faces != null) {
                        Vector groups = faces.getGroup();
                        int f_pos = 0;
                        for (int j = 0; j < groups.size(); j++) {
                            GroupModel gro = (GroupModel) groups.elementAt(j);
                            int count = gro.getCount();
                            String mid = gro.getMaterial();
                            if (mid.equals(mat_id)) {
                                n_inv += normalizeFaceUVs(mat_id, cur_mesh, faces, f_pos, count);
                            }
                            f_pos += count;
                        }
                    }
                }

            }
        }

        return n_inv;

    }

    private int normalizeFaceUVs(String mat_id, MeshModel mesh, FacesModel faces, int f_offset, int count) {

        int stride = faces.getFaceTableStride();
        int[] face_table = faces.getFaceTable();

        float[] maptable = mesh.getMaps().getMapTable();

        int f_pos = f_offset * stride;

        int result = 0;

        // These ranges map minU to 0 and maxU to 1.
        float range_u = maxU - minU;
        float range_v = maxV - minV;

        boolean[] done = new boolean[maptable.length / 2];

        for (int i = 0; i < count; i++) {
            for (int j = 3; j < stride - 1; j++) {
                int f_index = face_table[f_pos + j];

                if (done[f_index]) {
                    continue;
                }

                // map the padded uv range linearly onto 0..1
                float curU = maptable[2 * f_index];
                // With minU -0.2 and maxU 1, U 0 becomes 0.2 / 1.2 ≈ 0.167, which is where the
                // 200-column left margin ends in a 1200-wide image.
                float norU = (curU - minU) / range_u;
                maptable[2 * f_index] = norU;

                float curV = maptable[2 * f_index + 1];
                float norV = (curV - minV) / range_v;
                maptable[2 * f_index + 1] = norV;

                done[f_index] = true;

            }

            f_pos += stride;
        }

        return result;

    }

}
