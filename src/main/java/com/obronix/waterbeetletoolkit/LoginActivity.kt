/*
 * Validates a user ID, password and factory code on the main thread, then checks the credentials
 * against the web API in a background task. login() flags every empty field and also asks
 * WaterBeetleToolKitWebAPI.SetWebAPI to accept the factory; any failure focuses the last field in
 * error and stops there. Otherwise LoginTask shows the shared progress dialog and posts the
 * credentials as JSON. On success it stores the user's details in WBTInfo, then runs VersionUpdate
 * with userLogin as its callback, which opens MainActivity. On failure the error text is shown in
 * a warning dialog.
 */
package com.obronix.waterbeetletoolkit

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.utility.MessageDialog
import com.obronix.waterbeetletoolkit.utility.VersionUpdate
import com.obronix.waterbeetletoolkit.utility.WBTProgressDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        WBTProgressDialog.initial(this)

        // Display the app version name
        val txtVersion = findViewById<TextView>(R.id.version)
        txtVersion.setText(packageManager.getPackageInfo(packageName, 0).versionName)

        initial()
    }

    // 當螢幕從背景中回到前景時
    override fun onResume() {
        super.onResume()
        // The dialog is set up again here as well as in onCreate, so it is re-bound to this
        // activity whenever the screen comes back to the foreground.
        WBTProgressDialog.initial(this)
    }

    private fun initial(){
        val btnLogin = findViewById<Button>(R.id.login_button)
        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                login()
            }
        })
    }

    fun login(){
        var edtUserID: EditText = findViewById(R.id.txtLoginUserID)
        val userID = edtUserID.text.toString()
        var edtPassword: EditText = findViewById(R.id.txtLoginPassword)
        val password = edtPassword.text.toString()
        var edtFactory: EditText = findViewById(R.id.txtLoginFactory)
        val factory = edtFactory.text.toString()
        var cancel = false
        var focusView: View? = null
        // The checks run in order: user ID, password, factory, then SetWebAPI. focusView therefore
        // ends on the last failing field; for example, an empty password and an empty factory
        // focus the factory field.
        if (userID.length == 0) {
            edtUserID.setError(getString(R.string.error_field_required))
            focusView = findViewById(R.id.txtLoginUserID)
            cancel = true
        }
        if (password.length == 0){
            edtPassword.setError(getString(R.string.error_field_required))
            focusView = findViewById(R.id.txtLoginPassword)
            cancel = true
        }
        if (factory.length == 0){
            edtFactory.setError(getString(R.string.error_field_required))
            focusView = findViewById(R.id.txtLoginFactory)
            cancel = true
        }
        // SetWebAPI is called even when earlier checks failed. Any return value other than exactly
        // "ok" becomes the factory field's error text.
        val resultMessage = WaterBeetleToolKitWebAPI.SetWebAPI(factory)
        if (resultMessage != "ok"){
            edtFactory.setError(resultMessage)
            focusView = findViewById(R.id.txtLoginFactory)
            cancel = true
        }
        // focusView cannot be null here, because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            // A new task is created for each attempt, since an AsyncTask instance can execute only
            // once.
            LoginTask(userID, password, factory).execute()
        }
    }

    fun userLogin(){
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    inner class LoginTask internal constructor(private val mUserID: String, private val mPassword: String, private val mFactory: String) : AsyncTask<Void, Int, Boolean>() {
        /**
         * Holds checkUser's message. It is written on the background thread and read in
         * onPostExecute for the warning dialog.
         */
        private var result:String = ""
        override fun onPreExecute() {
            WBTProgressDialog.show()
        }

        override fun doInBackground(vararg params: Void): Boolean? {
            result = checkUser(mUserID, mPassword, mFactory)
            // Only the exact string "OK" counts as success; every error message maps to false.
            return result == "OK"
        }

        override fun onPostExecute(success: Boolean?) {
            WBTProgressDialog.dismiss()
            if (success == false) {
                MessageDialog.Show("Warning",result, this@LoginActivity)
            } else {
                // userLogin is handed to VersionUpdate as its callback rather than being called
                // directly here.
                VersionUpdate(this@LoginActivity, { userLogin()}).execute()
            }
        }

        /**
         * Runs the call synchronously on the background thread and never throws. It returns "OK",
         * or an error string that wraps either the server's error body or the message of any
         * caught exception, including a null body.
         */
        private fun checkUser(userID: String, password: String, factory: String): String {
            val jsonstring = JSONObject().put("id", userID).put("password", password).put("FactoryID", factory).toString()
            // The JSON keys "id", "password" and "FactoryID" form the request body sent to
            // checkUser.
            val req = RequestBody.create(MediaType.parse("application/json"), jsonstring)
            val call = WaterBeetleToolKitWebAPI.checkUser(req)
            try {
                var response = call.execute()
                if (response.isSuccessful) {
                    // WBTInfo is updated only on a successful response, so a failed login leaves
                    // any earlier values unchanged.
                    WBTInfo.Name = response.body()!!.Name
                    WBTInfo.userID = userID
                    WBTInfo.factory = factory
                    return "OK"
                } else {
                    return "Check User Error (" + response.errorBody()!!.string() + ')'
                }
            } catch (e: Exception) {
                return "Check User Error (" + e.message + ")"
            }

        }
    }

}
