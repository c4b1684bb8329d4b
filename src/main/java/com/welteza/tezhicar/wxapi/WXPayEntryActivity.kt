/*
 * onCreate passes the launching intent to the WeChat SDK together with this handler, which
 * receives the answer in onResp. The screen then closes at once because it shows nothing. Only a
 * pay response with ERR_OK sends the broadcast. Failed or cancelled payments send nothing, so
 * listeners see silence rather than a failure status.
 */
package com.welteza.tezhicar.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welteza.tezhicar.util.ConstantUtil

/**
 * WeChat answers a payment by starting this screen (the name its SDK looks for). A paid order is passed on to the
 * screen that asked for it as the ACTION_WECHAT_PAY broadcast with "status" "success".
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(intent, this)
        finish()
    }

    /**
     * Requests coming from WeChat are ignored.
     */
    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        // Both checks are needed: the response must be a payment, and it must have succeeded.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendBroadcast(Intent(ConstantUtil.ACTION_WECHAT_PAY).putExtra("status", "success"))
        }
    }
}
