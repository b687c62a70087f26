package com.brivorio.compress.image;

import com.brivorio.i18n.Translator;
import com.brivorio.image.JpegEncoder;
import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MaterialsModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.SubImageModel;
import com.brivorio.ui.progress.IntervalProgressListener;
import com.keypoint.PngEncoder;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Class CompositeImageModelConverter converts composite image models in the
* master model into real images. It merges the subimages in each composite
* image model into a single composite image and saves that image in the
* master data source under the composite image's ID.
*
* Then the UVs of faces whose materials use subimages are recalculated to
* address the composite image. If the keyed-by-image option is set, materials
* referring to a subimage are changed to refer to the composite image;
* otherwise a new material is created for each composite image and the
* face groups are remapped to it.
*/
public class CompositeImageModelConverter
{

/** Master model being converted */
private MasterModel master;

/** Images subsection of master file */
private ImagesModel images;

/** Materials subsection of Master model */
private MaterialsModel materials;

/* Hashtable mapping subimages to composite images */
private Hashtable subImageComposites;

private int compositeIndex = 0;

/** Hashtable mapping materials to their textures */
private Hashtable materialImages = new Hashtable();

/** Hashtable mapping original (subimage) materials to the composite material */
private Hashtable renamedMaterials = new Hashtable();

private boolean imageKeyed = true;

/**
* Returns an instance of CompositeImageModelConverter that converts composite
* image models in the specified master file into an image.
* @param masterModel The master file to dereference.
*/
public CompositeImageModelConverter( MasterModel masterModel )
{
   subImageComposites = new Hashtable();
   master = masterModel;
}

/**
 * Same as perform(null, false): no progress reporting and PNG output.
 */
public int perform() {
   return perform( null, false );
}


/**
* Builds texture images from all the composite image models in the master
* model. Then dereferences them from all the materials that refer to them.
*/
public int perform( IntervalProgressListener listener, boolean PREVIEW_MODE )
{
   this.materials = master.getMaterials();
   this.images = master.getImages();

   Vector cimages = images.getCompositeImages();
   if ( cimages == null || cimages.size() == 0 )
   {
      return 0;
   }

   if ( listener != null )
   {
      listener.start( Translator.get( CompositeImageModelConverter.class, "prgCompositingTextures" ), 0.0, cimages.size() );
   }

   // Build a composite image for each composite image model
   Enumeration ciEnum = cimages.elements();

   // First pass through composite images to build composite mapping data structures
   while ( ciEnum.hasMoreElements() )
   {
      if ( listener != null && listener.isInterrupted() )
      {
         // The return value is the number of composites finished. The mapping tables are left
         // partly filled and no U,V pairs are recalculated.
         return compositeIndex;
      }

      ImageModel ci = (ImageModel) ciEnum.nextElement();

      CompositeImage ciBuilder = new CompositeImage(
         ci, ci.getWebModel().getWidth(), ci.getWebModel().getHeight(), master, master.getDataSource(), null, PREVIEW_MODE
      );

      BufferedImage mergedImage = ciBuilder.getCompositeImage();
      byte [] bytes = null;

      // Preview mode stores a JPEG under the composite's ID; otherwise a PNG is stored.
      if( PREVIEW_MODE ) {
      	bytes = JpegEncoder.encode( mergedImage, 70, 1041, 1.0f );
      }
      else {
     	   PngEncoder pngEncoder = new PngEncoder( mergedImage );
     	   bytes = pngEncoder.pngEncode();
      }

      String filename = ciBuilder.getID();
      master.getDataSource().putBytes( filename, bytes );
      // Material IDs run cmat0, cmat1 and so on, in the order composites are processed.
      String cmatID = "cmat" + compositeIndex;
      ciBuilder.setMaterialID( cmatID );

      // Map each subimage model to the composite image
      Vector compositeSubimages = ci.getSubimages();
      MaterialModel firstMaterial = null;
      Enumeration csiEnum = compositeSubimages.elements();
      while ( csiEnum.hasMoreElements() )
      {
         if ( listener != null && listener.isInterrupted() )
         {
            return compositeIndex;
         }

         // Subimage names are stored upper-cased and looked up upper-cased in recalculateUVs,
         // which makes the match case-insensitive. A later composite with the same subimage name
         // replaces the earlier mapping.
         SubImageModel csi = (SubImageModel) csiEnum.nextElement();

         // Put the subimage into a mapping table and map it back to the composite image builder
         subImageComposites.put( csi.getImage().toUpperCase(), ciBuilder );

         // always perform this search if in image keyed mode.  Otherwise only perform if we haven't found the material yet.
         if(imageKeyed || firstMaterial == null) {
            // Now need to search through materials to find the one with materials that
            // reference the subimage model name and map those to the new one
            Vector materials = this.materials.getMaterial();
            Enumeration materialsEnum = materials.elements();
            while ( materialsEnum.hasMoreElements() )
            {
               MaterialModel mat = (MaterialModel) materialsEnum.nextElement();
               String img = mat.getImage();
               if ( img != null && img.equalsIgnoreCase( csi.getImage() ) )
               {
                  // save for later
                  firstMaterial = mat;

                  //cache info for new composite material in case we are renaming materials
                  if(imageKeyed) {
                     // Maps the subimage name to the composite image name for
                     // replaceMaterialImages. The break means only the first material using the
                     // subimage is recorded.
                     renamedMaterials.put(img, ci.getImage());
                     break;
                  } else {
                     // Maps the new cmatID to the first matching material's ID. renameMaterials
                     // later gives that ID to the material carrying cmatID.
                     renamedMaterials.put(cmatID, (mat.getID()));
                     break;
                  }
               }
            }
         }
      }

      // now if we are not in image keyed mode, we will need to build a new material for the composite.
      // Otherwise there are no materials to add.
      if(!imageKeyed) {
         // Adds one material per composite based on the first material found for its subimages.
         // firstMaterial is null if no material matched.
         materials.addMaterial( cmatID, null, ci.getImage(), firstMaterial );
      }

      if ( listener != null )
      {
         listener.completed( compositeIndex + 1 );
      }


      compositeIndex ++;
   }

   // We need to search objects to find out which materials each face references
   mapMaterialImages();

   // recalculateUVs finds composites through the material images recorded just above. Both must
   // run before renameMaterials or replaceMaterialImages change material IDs and images.
   recalculateUVs( master.getObjects().getObject() );

   // We now need to rename materials and remap face groups if we are not in
   // image keyed mode; otherwise point materials at the composite images
   if( !imageKeyed ) {
      renameMaterials();
   } else {
      replaceMaterialImages( materials.getMaterial());
   }



   if ( listener != null )
   {
      listener.completed( compositeIndex );
   }

   return compositeIndex;
}


/**
* Records the texture image of every material that has one.
*/
private void mapMaterialImages() {
   Vector mats = materials.getMaterial();
   for( int i = 0; i < mats.size(); i++ )
   {
      MaterialModel mat = (MaterialModel) mats.elementAt(i);
      String id = mat.getImage();
      if( id != null )
      {
         materialImages.put(mat.getID(), id);
      }
   }
}


private void renameMaterials() {

   // need to go through materials and rename their IDs if we have to
   Vector mats = materials.getMaterial();
   for( int i = 0; i < mats.size(); i++ )
   {
      MaterialModel mat = (MaterialModel) mats.elementAt(i);
      // A material whose ID is a key here takes the recorded ID.
      String id = (String)renamedMaterials.get(mat.getID());
      if( id != null )
      {
         mat.setID(id);
      }
   }

   // We need to search objects to remap the materials their face groups reference
   remapGroupMaterials( master.getObjects().getObject() );
}

/**
* Remaps the materials of the face groups of all objects and their child
* objects to the renamed materials.
* @param objects
*/
private void remapGroupMaterials( Vector objects )
{
   for ( int i = 0; i < objects.size(); i++ )
   {
      ObjectModel obj = (ObjectModel) objects.elementAt(i);
      MeshModel mesh = obj.getCurrentMesh();
      if ( mesh != null ) {
         FacesModel faces = mesh.getFaces();
         if( faces == null )
            continue;
         Vector group = faces.getGroup();

         for ( int k = 0; k < group.size(); k ++ )
         {
            GroupModel g = (GroupModel) group.elementAt(k);
            String materialID = g.getMaterial();
            // Remap materials
            if ( materialID != null )
            {
               String cmatID = (String)renamedMaterials.get(materialID);
               if (cmatID != null)
               {
                  g.setMaterial(cmatID);
               }
            }
         }
      }

      master.getObjects().setMaterialsDirty();

      remapGroupMaterials( obj.getObject() );
   }
}


/**
* Recalculates the UVs of all faces whose material uses a subimage of a
* composite image, for all objects and their child objects.
* @param objects
*/
private void recalculateUVs( Vector objects )
{
   for ( int i = 0; i < objects.size(); i++ )
   {
      ObjectModel obj = (ObjectModel) objects.elementAt(i);
      MeshModel mesh = obj.getCurrentMesh();
      if ( mesh != null )
      {
         FacesModel faces = mesh.getFaces();
         if( faces == null )
            continue;
         int [] faceTable = faces.getFaceTable();
         float [] mapTable = mesh.getMaps().getMapTable();
         // One flag per U,V pair, since a U,V index may be shared by faces of several groups. Each
         // pair is transformed only once.
         boolean[] recalculatedUVs = new boolean[mapTable.length / 2];
         Vector group = faces.getGroup();
         // Groups cover consecutive face ranges in the face table, so currentFace advances by each
         // group's count even when the group is skipped.
         int currentFace = 0;
         for ( int k = 0; k < group.size(); k ++ )
         {
            GroupModel g = (GroupModel) group.elementAt(k);
            int count = g.getCount();
            String id = g.getMaterial();
            //make sure there is a material
            if ( id != null )
            {
               // Look up the texture image of the material
               String image  = (String)materialImages.get(id);

               if( image != null )
               {
                  CompositeImage ci = (CompositeImage)subImageComposites.get(image.toUpperCase());
                  if (ci != null)
                  {
                     // Selects which subimage the following U,V recalculation refers to.
                     ci.setSubImageForUV(image);
                     recalculateFaceUVs( ci, faceTable, faces.getFaceTableStride(), mapTable, currentFace, count, recalculatedUVs );
                     if( !imageKeyed ) {
                        // Remap materials
                        g.setMaterial(ci.getMaterialID());
                     }
                  }
               }
            }
            currentFace += count;
         }
         mesh.getMaps().setMapTable(mapTable); // Update mapping-table
      }

      master.getObjects().setMaterialsDirty();
      obj.setDirty();

      // Child objects are handled recursively, to any depth.
      recalculateUVs( obj.getObject() );
   }
}


private void recalculateFaceUVs( CompositeImage ci, int[] faceTable, int recLength,
                float[] mapTable, int startingFace, int numFacesToProcess, boolean[] recalculatedUVs )
{

   for ( int i = startingFace; i < startingFace + numFacesToProcess; i ++ )
   {
      // Skips the three vertex indices at the start of a record and the group value in its last
      // slot, leaving only U,V indices.
      for ( int j = 3; j < (recLength - 1); j ++ )
      {
         int uvIndex = faceTable[(j + recLength * i)];
         if(!recalculatedUVs[uvIndex]) {
            // we then will recalc the u and the v and put them back
            float newU = ci.recalculateU(mapTable[2*uvIndex], mapTable[2*uvIndex + 1]);
            // The new U is held aside until V is computed, because recalculateV needs the original
            // U.
            mapTable[2*uvIndex + 1] = ci.recalculateV(mapTable[2*uvIndex], mapTable[2*uvIndex + 1]);
            mapTable[2*uvIndex] = newU;
            recalculatedUVs[uvIndex] = true;
         }
      }
   }
}


private void replaceMaterialImages( Vector mats ) {
   if ( mats == null )
   {
      return;
   }
   for ( int i = 0; i < mats.size(); i++ )
   {
      MaterialModel mat = (MaterialModel) mats.elementAt(i);
      String id = mat.getImage();
      if ( id != null )
      {
         // Point the material at the composite image
         String cid = (String)renamedMaterials.get(id);
         if (cid != null)
         {
            mat.setImage( cid );
         }
      }
      // Alternate materials are processed recursively; a null list ends the recursion.
      replaceMaterialImages( mat.getAlternateMaterials() );
   }
}

}
