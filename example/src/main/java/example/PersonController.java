package example;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.spring.translate.DefaultScheme;
import shz.spring.translate.DefaultTranslateEnum;
import shz.spring.translate.IsOrNot;

@RestController
public class PersonController {

    public static class Person {
        public String  name;
        @DefaultScheme(DefaultTranslateEnum.SEX)
        public Integer sex;
        public String  sexText;
        @IsOrNot
        public Boolean vip;
        public String  vipText;
    }

    /** Compiled with the jar's processor, so the result is translated before it is returned. */
    @GetMapping("/person")
    public Person person() {
        Person person = new Person();
        person.name = "Li";
        person.sex = 2;
        person.vip = true;
        return person;
    }
}
