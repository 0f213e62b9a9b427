/*
 * Applies call and messaging settings to the SDK configuration held by ZKConfigHelper. Each setter
 * reads that configuration, returns without effect when there is none, and creates the Call or IM
 * section on demand so the change lands on an object the configuration keeps.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKSDKConfiguration;
import com.zalteria.sdk.android.ZKStaticConfigHelper;

public class ZKStaticConfigHelperImpl implements ZKStaticConfigHelper {

  /**
   * Attaches a new Call section when absent, so the setting is stored on the configuration rather
   * than on a throwaway object.
   */
  private static ZKSDKConfiguration.Call getCallConfig(ZKSDKConfiguration configuration){
    ZKSDKConfiguration.Call callConfig = configuration.getCall();

    if(callConfig == null){
      callConfig = new ZKSDKConfiguration.Call();
      configuration.setCallConfig(callConfig);
    }

    return callConfig;
  }

  @Override
  public void disableScrambler() {
    ZKSDKConfiguration configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
    // Without a configuration the call is silently ignored.
    if(configuration == null)
      return;

    getCallConfig(configuration).disableScrambler();
  }

  @Override
  public void disableUsingSRTP_AES_128() {
    ZKSDKConfiguration configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
    if(configuration == null)
      return;

    getCallConfig(configuration).disableSRTP_AES_128();
  }

  @Override
  public void setSrtpMandatory(boolean srtpMandatory){
    ZKSDKConfiguration configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
    if(configuration == null)
      return;

    getCallConfig(configuration).srtpMandatory(srtpMandatory);
  }

  @Override
  public void setVendorChatIdentifier(String vendorChatIdentifier, int vendorID) {
    ZKSDKConfiguration configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
    if(configuration == null)
      return;

    ZKSDKConfiguration.IM imConfig = configuration.getIm();
    // Same lazy creation as getCallConfig, for the IM section.
    if(imConfig == null){
      imConfig = new ZKSDKConfiguration.IM();
      configuration.setIMConfig(imConfig);
    }

    imConfig.setVendorChatIdentifier(vendorChatIdentifier, vendorID);
  }
}
