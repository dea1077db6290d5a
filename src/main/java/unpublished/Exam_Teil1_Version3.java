/*
 * Reuses the exam base class, passing the stream and fixing variant number 3.
 */
package unpublished;

import java.io.OutputStream;

public class Exam_Teil1_Version3 extends Exam_Teil1_Version0 {

	public Exam_Teil1_Version3(OutputStream recordOS) {
		super(recordOS, 3);
	}

}
