// Stand-in for the factory web API, which can't be reached from here. A small working server on
// this machine (the JDK's HTTP server, Gson for JSON) that serves every call of the app's
// web/RetrofitInterface.kt plus APK/output.json and APK/WBT.apk. Its data (users, factories and
// work lines, sub-processes with InOutRule and defect reasons, bundles) comes from
// stubs/webapi-data.json; scans, defects, replacements and crash reports are kept in memory.
// JSON field names are the app's entity property names.
package webapistub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class WebApiStub(private val dataFile: File) {

    class User(val id: String, val password: String, val name: String)
    class Factory(val id: String, val workLines: List<String>)
    class Reason(val ID: String, val Reason: String)
    class SubProcess(val ID: String, val InOutRule: Int, val defectReasons: List<Reason>)
    class Bundle(
        val BundleNo: String, val OrderID: String, val BrandID: String, val StyleID: String,
        val SeasonID: String, val Article: String, val SizeCode: String, val Patterncode: String,
        val Qty: Int, val Location: String
    )
    class Apk(val versionCode: Int, val versionName: String, val file: String? = null)
    class Data(
        val users: List<User>, val factories: List<Factory>, val subProcesses: List<SubProcess>,
        val bundles: List<Bundle>, val apk: Apk
    )

    /** Defect and replacement recorded for one bundle in one sub-process. */
    class Defect(var qty: Int, var reasonID: String, var remark: String, var replacementQty: Int = 0)
    class Scan(val bundleNo: String, val subProcess: String, val stockType: String, val factory: String, val line: String)
    class CrashReport(val factory: String, val errorDesc: String)

    private val gson = Gson()
    lateinit var data: Data
    val scans = ArrayList<Scan>()
    val defects = HashMap<Pair<String, String>, Defect>()
    val crashReports = ArrayList<CrashReport>()
    /** The version that APK/output.json announces (under apkData, or apkInfo as older servers do). */
    lateinit var apk: Apk
    var apkForm = "apkData"
    /** The file served as APK/WBT.apk. */
    var apkFile: File? = null
    private val servers = ArrayList<HttpServer>()

    init {
        reset()
    }

    /** Reloads the data file and forgets everything recorded. */
    @Synchronized
    fun reset() {
        data = gson.fromJson(dataFile.readText(), Data::class.java)
        apk = data.apk
        apkForm = "apkData"
        apkFile = data.apk.file?.let { File(it) }
        scans.clear()
        defects.clear()
        crashReports.clear()
    }

    fun start(host: String, vararg ports: Int): WebApiStub {
        for (port in ports) {
            val server = HttpServer.create(InetSocketAddress(host, port), 0)
            server.createContext("/") { exchange -> handle(exchange) }
            server.start()
            servers.add(server)
        }
        return this
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    private class Answer(val code: Int, val body: ByteArray, val type: String)

    private fun json(value: Any, code: Int = 200) = Answer(code, gson.toJson(value).toByteArray(), "application/json")
    private fun text(value: String, code: Int) = Answer(code, value.toByteArray(), "text/plain")

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { route(exchange.requestMethod, path, query, body) }
        } catch (e: Exception) {
            text(e.toString(), 400)
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.code, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: String): Answer {
        val call = path.take(3).joinToString("/")
        return when {
            method == "GET" && path == listOf("APK", "output.json") ->
                json(mapOf(apkForm to mapOf("versionCode" to apk.versionCode, "versionName" to apk.versionName)))
            method == "GET" && path == listOf("APK", "WBT.apk") ->
                apkFile?.takeIf { it.isFile }?.let { Answer(200, it.readBytes(), "application/vnd.android.package-archive") }
                    ?: text("no APK here", 404)
            method == "POST" && call == "api/Token/CheckUser" -> checkUser(gson.fromJson(body, JsonObject::class.java))
            method == "GET" && call == "api/SetFactoryWorkLine/GetWorkLine" ->
                json(mapOf("workLine" to (data.factories.firstOrNull { it.id.equals(path[3], true) }?.workLines
                    ?: emptyList()).map { mapOf("ID" to it) }))
            method == "GET" && call == "api/BundleScan/GetSubProcess" ->
                json(mapOf("subProcess" to data.subProcesses.map { mapOf("ID" to it.ID, "InOutRule" to it.InOutRule) }))
            method == "GET" && call == "api/BundleScan/GetDefectReason" ->
                json(mapOf("defectReason" to (subProcess(query["subProcess"])?.defectReasons ?: emptyList())))
            method == "GET" && call == "api/BundleScan/GetBundleInfo" -> bundleInfo(path[3], path[4])
            method == "POST" && call == "api/BundleScan/SaveBundle" -> saveBundle(query)
            method == "POST" && call == "api/BundleScan/SaveBundleDefect" -> saveDefect(gson.fromJson(body, JsonObject::class.java))
            method == "POST" && call == "api/BundleScan/SaveBundleReplacement" -> saveReplacement(gson.fromJson(body, JsonObject::class.java))
            method == "GET" && call == "api/QueryLoadStatus/GetBundleLoadStatus" -> loadStatus(path[3])
            method == "POST" && call == "api/Utility/UpdateCrashInfo" -> {
                val report = gson.fromJson(body, JsonObject::class.java)
                crashReports.add(CrashReport(report.get("factory").asString, report.get("errorDesc").asString))
                text("OK", 200)
            }
            else -> text("No such call: $method /${path.joinToString("/")}", 404)
        }
    }

    private fun subProcess(id: String?) = data.subProcesses.firstOrNull { it.ID == id }
    private fun bundle(no: String) = data.bundles.firstOrNull { it.BundleNo.equals(no, true) }

    private fun checkUser(request: JsonObject): Answer {
        val user = data.users.firstOrNull { it.id == request.get("id")?.asString }
        if (user == null || user.password != request.get("password")?.asString) {
            return text("Wrong user ID or password", 401)
        }
        return json(mapOf("sciToken" to UUID.randomUUID().toString(), "Name" to user.name))
    }

    private fun bundleInfo(bundleNo: String, subProcess: String): Answer {
        val bundle = bundle(bundleNo)
            ?: return json(mapOf("OrderID" to "", "Qty" to 0, "ReplacementQty" to 0, "DefectQty" to 0))
        val defect = defects[bundle.BundleNo to subProcess]
        return json(mapOf(
            "OrderID" to bundle.OrderID, "BrandID" to bundle.BrandID, "StyleID" to bundle.StyleID,
            "SeasonID" to bundle.SeasonID, "Article" to bundle.Article, "SizeCode" to bundle.SizeCode,
            "Qty" to bundle.Qty, "Location" to bundle.Location,
            "DefectQty" to (defect?.qty ?: 0), "ReasonID" to (defect?.reasonID ?: ""),
            "ReasonDesc" to (subProcess(subProcess)?.defectReasons?.firstOrNull { it.ID == defect?.reasonID }?.Reason ?: ""),
            "Remark" to (defect?.remark ?: ""), "ReplacementQty" to (defect?.replacementQty ?: 0)
        ))
    }

    /** Records an IN ("1") or Out ("2") scan, as the sub-process's InOutRule allows. */
    private fun saveBundle(query: Map<String, String>): Answer {
        val scanContent = query["scanContent"] ?: ""
        val bundle = bundle(scanContent.split("-").getOrElse(1) { "" })
            ?: return text("Bundle of $scanContent not found", 404)
        val subProcess = subProcess(query["subProcessID"]) ?: return text("Unknown sub-process", 400)
        val stockType = query["stockType"] ?: ""
        val allowed = when (subProcess.InOutRule) { 0 -> listOf(); 1 -> listOf("1"); 2 -> listOf("2"); else -> listOf("1", "2") }
        if (stockType !in allowed) return text("Stock type $stockType is not allowed in ${subProcess.ID}", 400)
        val factory = query["factory"] ?: ""
        val line = query["sewingLineID"] ?: ""
        if (subProcess.ID == "SEWINGLINE" && data.factories.none { it.id.equals(factory, true) && line in it.workLines }) {
            return text("Unknown factory or work line", 400)
        }
        scans.add(Scan(bundle.BundleNo, subProcess.ID, stockType, factory, line))
        return text("OK", 200)
    }

    private fun saveDefect(request: JsonObject): Answer {
        val bundle = bundle(request.get("BundleNo").asString) ?: return text("Bundle not found", 404)
        val subProcess = request.get("SubProcessID").asString
        val qty = request.get("DefectQty").asInt
        val reasonID = request.get("ReasonID").asString
        if (qty > bundle.Qty) return text("Defect qty is above the bundle qty", 400)
        if (qty > 0 && subProcess(subProcess)?.defectReasons?.none { it.ID == reasonID } != false) {
            return text("Unknown defect reason $reasonID", 400)
        }
        val defect = defects.getOrPut(bundle.BundleNo to subProcess) { Defect(0, "", "") }
        if (qty < defect.replacementQty) return text("Defect qty is below the replaced qty", 400)
        defect.qty = qty
        defect.reasonID = reasonID
        defect.remark = request.get("Remark").asString
        return json(mapOf("Result" to "OK"))
    }

    private fun saveReplacement(request: JsonObject): Answer {
        val bundle = bundle(request.get("BundleNo").asString) ?: return text("Bundle not found", 404)
        val defect = defects[bundle.BundleNo to request.get("SubProcessID").asString]
        val qty = request.get("ReplacementQty").asInt
        if (qty > (defect?.qty ?: 0)) return text("Replacement qty is above the defect qty", 400)
        defect?.replacementQty = qty
        defect?.remark = request.get("Remark").asString
        return json(mapOf("Result" to "OK"))
    }

    /**
     * Per bundle: PCS is its qty, ActPcs its good pieces (qty less defects, plus replacements, over
     * all sub-processes), ActPcsLoad those pieces when its last SEWINGLINE scan is IN, else 0.
     * Pattern rows sum the bundles of an article, size and pattern code. A main row holds the
     * garments of an article and size: PCS the complete sets loaded, PcsLoad the complete sets of
     * good pieces (the least over its pattern codes).
     */
    private fun loadStatus(orderID: String): Answer {
        val details = data.bundles.filter { it.OrderID.equals(orderID, true) }.map { b ->
            val good = b.Qty - defects.filterKeys { it.first == b.BundleNo }.values.sumOf { it.qty - it.replacementQty }
            val loaded = scans.lastOrNull { it.bundleNo == b.BundleNo && it.subProcess == "SEWINGLINE" }?.stockType == "1"
            mapOf("BundleNo" to b.BundleNo, "Article" to b.Article, "Sizecode" to b.SizeCode, "Patterncode" to b.Patterncode,
                "PCS" to b.Qty, "ActPcs" to good, "ActPcsLoad" to (if (loaded) good else 0),
                "Remark" to (if (loaded) "Loaded" else ""))
        }
        val patterns = details.groupBy { listOf(it["Article"], it["Sizecode"], it["Patterncode"]) }.map { (key, rows) ->
            mapOf("Article" to key[0], "Sizecode" to key[1], "Patterncode" to key[2],
                "ActPcs" to rows.sumOf { it["ActPcs"] as Int }, "ActPcsLoad" to rows.sumOf { it["ActPcsLoad"] as Int })
        }
        val mains = patterns.groupBy { listOf(it["Article"], it["Sizecode"]) }.map { (key, rows) ->
            mapOf("Article" to key[0], "Sizecode" to key[1],
                "PCS" to rows.minOf { it["ActPcsLoad"] as Int }, "PcsLoad" to rows.minOf { it["ActPcs"] as Int })
        }
        return json(mapOf("bundleStatusMain" to mains, "bundleStatusPattern" to patterns, "bundleStatusDetail" to details))
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1, ports 9665 and 9666, until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            WebApiStub(File(args.getOrElse(0) { "stubs/webapi-data.json" })).start("127.0.0.1", 9665, 9666)
            println("Web API stand-in on http://127.0.0.1:9665/ and :9666/")
        }
    }
}
