package com.pelnonix.society.societyserviceprovider;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;

class UnkCallResident$4 implements PermissionsGrantedListener {
   boolean[] grantedFlag;

   @Override
   public void onPermissionsGranted(String[] permissions) {
      // grantedFlag must be set and non-empty before this listener fires.
      this.grantedFlag[0] = true;
   }
}
