package app.tsm.operation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The car-key session clients turn the TSM server's result codes into client error codes through this table. */
public class ErrorCodeMapperTest {

    @Test
    public void mapsKnownServerCodesToClientCodes() {
        assertEquals(0, ErrorCodeMapper.mapErrorCode(0));
        assertEquals(205, ErrorCodeMapper.mapErrorCode(1126));
        assertEquals(3015, ErrorCodeMapper.mapErrorCode(3106));
        assertEquals(3018, ErrorCodeMapper.mapErrorCode(10049));
    }

    @Test
    public void sharedAndKeptCodes() {
        for (int code : new int[] {10048, 10050, 10073, 10074, 10076, 10080}) {
            assertEquals(3007, ErrorCodeMapper.mapErrorCode(code));
        }
        assertEquals(1138, ErrorCodeMapper.mapErrorCode(1138));
        assertEquals(90020, ErrorCodeMapper.mapErrorCode(90020));
        assertEquals(3024, ErrorCodeMapper.mapErrorCode(1002001));
    }

    @Test
    public void unmappedCodesAreOffset() {
        assertEquals(1001234, ErrorCodeMapper.mapErrorCode(1234));
    }
}
