/*
 * Bundles three fixed keyword lists into one value: full bank and banking-app names, shorter bank
 * abbreviations, and Korean words for deposits, withdrawals, transfers and sending or receiving
 * money.
 */
package kr.ne.garvalio.chongmu

/**
 * Being a data class, two Words are equal when all three lists hold the same strings in the same
 * order.
 */
data class Words(
    val long: List<String>,
    val short: List<String>,
    val io: List<String>
) {
    companion object {
        /**
         * Lists overlap: many short words occur inside long ones, such as 국민 in 국민은행 and KB in
         * KB국민, and long keeps spacing variants like 신한SOL and 신한 SOL.
         */
        val DEFAULT = Words(
            long = listOf(
                "국민은행", "KB국민",
                "KB스타뱅킹", "스타뱅킹",
                "신한은행", "신한",
                "SOL뱅크", "신한SOL", "신한 SOL",
                "우리은행", "WON뱅킹", "우리WON", "하나은행", "하나원큐", "KEB하나",
                "농협", "NH농협", "농협은행", "NH스마트뱅킹", "NH올원뱅크", "올원뱅크", "NH콕뱅크", "콕뱅크",
                "기업은행", "IBK기업", "i-ONE뱅크", "i-ONE Bank", "카카오뱅크", "카뱅", "케이뱅크", "K뱅크", "k뱅크", "토스뱅크",
                "SC제일은행", "SC제일", "새마을금고", "MG새마을", "MG더뱅킹", "더뱅킹",
                "신협", "ON뱅크", "우체국",
                "수협", "Sh수협",
                "파트너뱅크",
                "대구은행", "iM뱅크", "DGB대구",
                "부산은행", "BNK부산", "경남은행", "BNK경남",
                "광주은행", "전북은행", "제주은행",
                "한국씨티은행", "씨티은행", "한국씨티", "산업은행", "KDB", "저축은행", "산림조합"
            ),
            short = listOf(
                "KB", "국민", "SOL", "우리", "WON", "하나", "NH", "IBK", "기업",
                "카카오", "토스", "SC", "MG", "새마을", "DGB", "대구",
                "부산", "경남", "광주", "전북", "제주", "씨티"
            ),
            io = listOf(
                "입금", "출금", "이체", "송금", "보냈", "받았"
            )
        )
    }
}
