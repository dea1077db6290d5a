/*
 * Reuses the exam base class, passing the stream and fixing variant number 2.
 */
package unpublished;

import java.io.OutputStream;

public class Exam_Teil1_Version2 extends Exam_Teil1_Version0 {

	public Exam_Teil1_Version2(OutputStream recordOS) {
		super(recordOS, 2);
	}

}
