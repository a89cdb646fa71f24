/*
 * Groups factory codes into named sets and maps a code to the whole set it belongs to.
 * GetFactoryList upper-cases its argument, tests the sets in a fixed order and returns the first
 * matching set as an array.
 */
package com.obronix.waterbeetletoolkit.entity

class Region {
    companion object{
        val PH1 = setOf("MAI",
                "MA2",
                "MA3",
                "MW2",
                "FIT",
                "MWI",
                "FAC",
                "FA2",
                "PSR")

        val PH2= setOf("VT1",
                "GMM",
                "PS2")

        val ESP= setOf("MAI",
                "ESP",
                "ES2",
                "ES3",
                "VSR")

        val SNP= setOf("SNP")

        val SPT= setOf("SPT")

        val SPR= setOf("SPR")

        val SPS= setOf("SPS")

        val HXG= setOf("HXG")

        val HZG= setOf("HZG",
                "CSR")

        val MIS= setOf("MIS")

        val MultiWebApiFty= setOf("SPR")

        // MIS maps to the PH1 list; unknown factories yield "N"
        fun GetFactoryList(factory:String):Array<String>{
            // Only the input is upper-cased, so "mai" matches "MAI", since every stored code is
            // already upper case.
            val tempStr = factory.toUpperCase()
            // The first matching branch wins, so order matters: "MAI" is in both PH1 and ESP, and
            // because PH1 is tested first it returns the nine PH1 codes, never the ESP ones.
            return when{
                PH1.contains(tempStr) -> PH1.toTypedArray()
                PH2.contains(tempStr) -> PH2.toTypedArray()
                SNP.contains(tempStr) -> SNP.toTypedArray()
                SPT.contains(tempStr) -> SPT.toTypedArray()
                SPR.contains(tempStr) -> SPR.toTypedArray()
                SPS.contains(tempStr) -> SPS.toTypedArray()
                HXG.contains(tempStr) -> HXG.toTypedArray()
                ESP.contains(tempStr) -> ESP.toTypedArray()
                HZG.contains(tempStr) -> HZG.toTypedArray()
                MIS.contains(tempStr) -> PH1.toTypedArray()
                else->{
                    arrayOf("N")
                }
            }
        }
    }

}
