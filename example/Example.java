// A caller of the library: java -cp "target/classes:target/dependency/*" example/Example.java CONFIG_FILE_OR_URL
import com.github.obdaza.SoapApi;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        SoapApi api = SoapApi.getInstance(args.length > 0 ? args[0] : "example/conf.json");
        System.out.println("add(2, 3, 4) = " + api.invoke("add", 2, 3, 4));
    }
}
