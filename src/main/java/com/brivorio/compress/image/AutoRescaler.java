package com.brivorio.compress.image;

import com.brivorio.i18n.Translator;
import com.brivorio.master.model.ImageModel;
import com.brivorio.master.model.ImagesModel;
import com.brivorio.master.model.MasterDataSource;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.WebModel;
import com.brivorio.ui.ImageWaiter;
import com.brivorio.ui.progress.IntervalProgressListener;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Vector;

/**
* Class AutoRescaler is used to determine the scale of images so as to ensure
* that target runtime memory is maintained.
*/
public class AutoRescaler
{

   private MasterModel model;
   private MasterDataSource dataSource;
   private float scale = 0;
   private int runtimeMemory = 0;

   public AutoRescaler( MasterModel masterModel, MasterDataSource mds )
   {
      model = masterModel;
      dataSource = mds;
   }

   public void perform( int targetRuntimeMemory )
   {
      perform( null, targetRuntimeMemory );
   }

   public float getScale()
   {
      return scale;
   }

   public int getRuntimeMemory()
   {
      return runtimeMemory;
   }

   public void perform( IntervalProgressListener listener, int targetRuntimeMemory )
   {
      ImagesModel imagesModel = model.getImages();
      Vector imageModels = imagesModel.getImages();

      if ( listener != null )
      {
         listener.start( Translator.get( AutoRescaler.class, "prgRescaling" ), 0.0, imageModels.size() );
      }

      runtimeMemory = 0;

      // Total memory and optimum scale
      for ( int i = 0; i < imageModels.size(); i++ )
      {
         if ( listener != null && listener.isInterrupted() )
         {
            // Interruption leaves runtimeMemory as a partial total and scale at its previous
            // value.
            return;
         }

         ImageModel imageModel = (ImageModel) imageModels.elementAt(i);
         String imageName = imageModel.getImage();

         // For each image not in a composite, calculate the intermediate runtime memory size at full 100% scale
         if( !imageModel.isInComposite() )
         {
            WebModel webModel = imageModel.getWebModel();
            int width  = webModel.getWidth();
            int height = webModel.getHeight();

            // If invalid image size in the XML then compute image size directly using AWT Image
            if ( width <= 0 || height <= 0 )
            {
               // Get size of image using AWT
               byte [] bytes = dataSource.getBytes( imageName );

               // If could find image, load image then get its size
               if ( bytes != null )
               {
                  Image image = Toolkit.getDefaultToolkit().createImage( bytes );
                  ImageWaiter.waitForPixels( image, 300000 ); // Timeout of 5 mins.
                  width  = image.getWidth( null );
                  height = image.getHeight( null );
                  // Writing the measured size back lets later runs skip loading the image.
                  webModel.setWidth( width );
                  webModel.setHeight( height );
                  image.flush();
               }
            }

            // Add intermediate runtime memory size in bytes to total
            int size = TextureSizeEstimator.estimate( webModel );
            runtimeMemory += size;
         }
         if ( listener != null )
         {
            listener.completed( i + 1 );
         }
      }

      // Compute scale as the square root of target/current
      scale = (float) Math.sqrt( ( (float) targetRuntimeMemory / (float) runtimeMemory ) );

      // If scale is bigger than 100%, return without setting scale to models. Then no rescaling.
      if( scale > 1 )
      {
         return;
      }

      // Truncate scale to 0.01
      scale = ((int)( scale * 100 ))/100.0f;

      // Set scale to model and compressed textures
      for( int i = 0; i < imageModels.size(); i++ )
      {
         ImageModel imageModel = (ImageModel) imageModels.elementAt(i);
         String imageName = imageModel.getImage();

         WebModel webModel = imageModel.getWebModel();
         // If not composite and not compressed, then set scale
         if( !imageModel.isComposite() && !webModel.isCompressed() )
         {
            webModel.setScale( scale );
         }
      }
   }
}
