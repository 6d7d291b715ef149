package com.pelnonix.society.societyserviceprovider;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;

class UnkCallResident$3 implements PermissionsRefusedListener {
   boolean[] grantedFlag;

   @Override
   public void onPermissionsRefused(String[] permissions) {
      // grantedFlag must be set and non-empty before this listener fires.
      this.grantedFlag[0] = false;
   }
}
