package com.brivorio.compress.ui;

import java.util.Vector;

/**Checks whether an image can be aggregated into the current composite image.*/
    class AggregationChecker {
      private double threshold;
      private Vector materials;
      private final ThumbnailBrowser browser;
      /**@param materials = MasterModel.Materials.material*/

      AggregationChecker(ThumbnailBrowser browser, Vector materials) {
        this.browser=browser;
        threshold = 0.01;
        this.materials = materials;
      }

      /**Called with the current composite image name and the name of the image to check.*/
      boolean canAggregate(String myname,
                                         String imageName) {
        // Applies two of the checks in ThumbnailBrowser.click. An image with zero TPI is refused
        // when the current composite is TPI-based. An image with an alpha channel is always
        // refused. Every other image passes.
        float tpi = ThumbnailBrowser.getSpaceTexture(browser).getProject().getMasterModel().getImages().
            getImage(imageName).getWebModel().getTPI();
        if (tpi == 0 &&
ThumbnailBrowser.getSpaceTexture(browser).getCurrentTexture().getComposite().
            isTPIbased()) {
          return false;
        }
        if (ThumbnailBrowser.getSpaceTexture(browser).getProject().hasAlphaChannel(imageName)) {
          return false;
        }
        String firstImage = ThumbnailBrowser.getSpaceTexture(browser).getProject().getComposite(myname).
            getFirstSubImageName();
        if (firstImage == null) {
          return true;
        }

        return true;
      }

    }
