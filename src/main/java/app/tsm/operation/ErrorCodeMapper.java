/*
 * Turns result codes from the TSM server into the client's codes; CardSessionHandler maps each
 * session's result this way and stops with the mapped code unless it is 0. Zero and 1135 give 0, a
 * few codes give the shared 3007 at the end, some keep their value, and the rest pass through
 * chained switches that each cover a small range before the offset default.
 */
package app.tsm.operation;

public class ErrorCodeMapper {
    // Maps a server error code to a client error code; unmapped codes are offset by 1000000.
    public static int mapErrorCode(int i) {
        // Zero is success and returns before any lookup.
        if (i == 0) {
            return 0;
        }
        // 10073 and 10074 skip the switches and reach the final return of 3007.
        if (i != 10073 && i != 10074) {
            switch (i) {
                case 0:
                    return 0;
                // Breaking out here, like 10048 below, lands on the return of 3007 after the outer
                // if.
                case 10076:
                case 10080:
                    break;
                case 1126:
                    return 205;
                case 1130:
                    return 1004;
                case 1133:
                    return 1012;
                // 1135 counts as success, so a caller checking for 0 goes on as if nothing failed.
                case 1135:
                    return 0;
                // 1136 to 1141 keep their own value.
                case 1136:
                    return 1136;
                case 1137:
                    return 1137;
                case 1138:
                    return 1138;
                case 1139:
                    return 1139;
                case 1140:
                    return 1140;
                case 1141:
                    return 1141;
                default:
                    // Each nested switch is reached only when the one before it found no case, so
                    // a code matched in an outer switch never reaches an inner one.
                    switch (i) {
                        case 3106:
                            return 3015;
                        case 3317:
                        case 4009:
                            return 3017;
                        case 4014:
                        case 10014:
                            return 3013;
                        default:
                            switch (i) {
                                case 3601:
                                    return 3014;
                                case 3602:
                                    return 3001;
                                case 3603:
                                    return 3008;
                                case 3604:
                                    return 3012;
                                case 3605:
                                    return 3009;
                                case 3606:
                                    return 3010;
                                default:
                                    switch (i) {
                                        case 3608:
                                            return 3020;
                                        case 3609:
                                            return 3002;
                                        case 3610:
                                            return 3003;
                                        case 3611:
                                            return 3016;
                                        case 3612:
                                            return 3004;
                                        case 3613:
                                            return 3011;
                                        case 3614:
                                            return 3005;
                                        default:
                                            switch (i) {
                                                case 3616:
                                                    return 3023;
                                                case 3617:
                                                    return 3019;
                                                case 3618:
                                                    return 3021;
                                                case 3619:
                                                    return 3022;
                                                default:
                                                    switch (i) {
                                                        case 10003:
                                                            return 3025;
                                                        // 10048 breaks to 3007, while its neighbours 10049
                                                        // and 10050 have their own codes.
                                                        case 10048:
                                                            break;
                                                        case 10049:
                                                            return 3018;
                                                        case 10050:
                                                            return 3007;
                                                        default:
                                                            // 90020 is returned as is, escaping the offset.
                                                            if (i == 90020) {
                                                                return 90020;
                                                            }
                                                            // Worked: 1002001 gives 3024 rather than 2002001.
                                                            if (i == 1002001) {
                                                                return 3024;
                                                            }
                                                            // For example 12345 gives 1012345 and -5 gives
                                                            // 999995; an int above 2147483647 minus 1000000
                                                            // wraps to a negative value.
                                                            return i + 1000000;
                                                    }
                                            }
                                    }
                            }
                    }
            }
        }
        // Shared result for 10073, 10074, 10076, 10080 and 10048.
        return 3007;
    }
}
